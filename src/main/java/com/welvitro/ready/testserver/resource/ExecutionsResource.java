/*
 * Accepts test runs over HTTP in several forms and hands each to an executor: a JSON test recipe,
 * a project XML sent raw or as multipart with an optional parameters file, a zipped composite
 * project sent raw or as multipart, a Swagger definition in JSON or YAML, or a project already
 * held in a server-side repository. Every submitted run is recorded in one shared Executions
 * registry. The same registry serves the list, cancel, status and message-exchange endpoints, and
 * a throttler and counter are shared with the executors. Each submit endpoint first checks the
 * license and answers 403 when it has expired. Recipes that point at files the server cannot
 * resolve are parked as pending until addFile uploads those files under the same execution ID.
 * Uploaded temp files and unzipped directories are deleted in finally blocks, so they are cleaned
 * up on success, early return and failure alike.
 */
package com.welvitro.ready.testserver.resource;

import com.eviware.soapui.impl.wsdl.AbstractTestPropertyHolderWsdlModelItem;
import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.impl.wsdl.WsdlTestSuite;
import com.eviware.soapui.impl.wsdl.testcase.WsdlTestCase;
import com.eviware.soapui.support.StringUtils;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.io.Files;
import com.welvitro.analytics.Analytics;
import com.welvitro.har.model.HarLogRoot;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.recipe.teststeps.DataSourceStruct;
import com.welvitro.ready.recipe.teststeps.DataSourceTestStepStruct;
import com.welvitro.ready.recipe.teststeps.TestCaseStruct;
import com.welvitro.ready.recipe.teststeps.TestStepStruct;
import com.welvitro.ready.testserver.GuiceResourceProvider;
import com.welvitro.ready.testserver.MissingFileException;
import com.welvitro.ready.testserver.analytics.AnalyticsAction;
import com.welvitro.ready.testserver.log.MessageExchangeReader;
import com.welvitro.ready.testserver.log.TransactionNotFoundException;
import com.welvitro.ready.testserver.model.Parameters;
import com.welvitro.ready.testserver.model.ProjectResultReport;
import com.welvitro.ready.testserver.model.ProjectResultReports;
import com.welvitro.ready.testserver.repository.ProjectFileNotFoundInRepositoryException;
import com.welvitro.ready.testserver.repository.ProjectRepositories;
import com.welvitro.ready.testserver.repository.ProjectRepository;
import com.welvitro.ready.testserver.repository.RepositoryNotFoundException;
import com.welvitro.ready.testserver.resource.execution.Executions;
import com.welvitro.ready.testserver.resource.execution.ProjectExecutor;
import com.welvitro.ready.testserver.resource.execution.RecipeExecutor;
import com.welvitro.ready.testserver.resource.execution.SwaggerExecutor;
import com.welvitro.ready.testserver.resource.execution.pending.PendingExecution;
import com.welvitro.ready.testserver.resource.execution.pending.PendingRecipeExecution;
import com.welvitro.ready.testserver.resource.files.ClientCertificateResolver;
import com.welvitro.ready.testserver.resource.files.FileAttachments;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CountingInputStream;
import org.apache.commons.lang.time.StopWatch;
import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.welvitro.ready.testserver.resource.execution.ResponseBuilder.responseWith;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.OK;

/**
 * Declared as a JAX-RS singleton, so one instance and all of its fields serve every request
 * concurrently; the executors, the Executions registry and the ObjectMapper are therefore shared
 * across requests.
 */
@Path("/v1/readyapi/executions")
@Api(value = "readyapi", authorizations = @Authorization(value = ExecutionsResourceDefinition.BASIC_AUTH_SCHEME))
@Singleton
public class ExecutionsResource {
    /**
     * Kept as an int constant because annotation attributes such as ApiResponse.code need
     * compile-time constants; it is only used to document the 429 responses.
     */
    public static final int HTTP_STATUS_TOO_MANY_REQUESTS = 429;
    /**
     * Returned by addFile when the given execution ID is not among the pending executions.
     */
    static final int HTTP_STATUS_UNPROCESSABLE_ENTITY = 422;
    public static final String ALLOWED_FILE_PATHS_PROPERTY = "allowed.file.paths";
    public static final int QUOTA_WARNING_LEVEL = 95;
    static Logger LOG = LoggerFactory.getLogger(ExecutionsResource.class);
    /**
     * Indented output makes every JSON body written here multi-line; the public constructor also
     * drops null fields, while the package-private constructor leaves that setting unchanged.
     */
    private final ObjectMapper objectMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    /**
     * The same throttler instance is given to the counter, to ProjectExecutor and to each status
     * report, so they all see one shared count of recent executions.
     */
    private final TestCaseExecutionThrottler throttler;
    /**
     * Wraps the throttler and is handed to Executions; the package-private getExecutionCounter
     * exposes it.
     */
    private final TestCaseExecutionCounter executionCounter;
    /**
     * Used only by the repository endpoint, through findRepository.
     */
    private final ProjectRepositories repositories;
    /**
     * Set only by the public constructor; the package-private constructor leaves it null.
     */
    private MessageExchangeReader messageExchangeReader;
    private ProjectExecutor projectExecutor;
    private RecipeExecutor recipeExecutor;
    /**
     * Central registry of running, finished and pending executions; nearly every endpoint reads
     * from or writes to it.
     */
    private final Executions executions;

    /**
     * The order of construction matters: the throttler feeds the counter, the counter feeds
     * Executions, and Executions plus the throttler feed ProjectExecutor, which RecipeExecutor
     * wraps. The reader and repositories come from the Guice provider.
     */
    public ExecutionsResource() throws IOException {
        throttler = new TestCaseExecutionThrottler();
        executionCounter = new TestCaseExecutionCounter(throttler);
        executions = new Executions(objectMapper, executionCounter);
        messageExchangeReader = GuiceResourceProvider.getMessageExchangeReader();
        repositories = GuiceResourceProvider.getProjectRepositories();
        // Null fields are omitted from JSON produced through this mapper from here on.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        projectExecutor = new ProjectExecutor(executions, throttler);
        recipeExecutor = new RecipeExecutor(projectExecutor);
    }

    /**
     * Takes the thread pool, the concurrency limit and the timestamp source from the caller
     * instead of using defaults. It builds an anonymous ProjectExecutor whose stopwatch and
     * execution-ID factories call back into this resource, so overriding makeStopWatch or
     * makeExecutionId in a subclass changes what the executor uses.
     */
    ExecutionsResource(ThreadPoolExecutor executor, int concurrentExecutions, TimestampsProvider timestampsProvider) throws IOException {
        throttler = new TestCaseExecutionThrottler(timestampsProvider);
        executionCounter = new TestCaseExecutionCounter(throttler);
        // Store sizes are passed explicitly as the Executions defaults rather than relying on its
        // shorter constructor.
        executions = new Executions(objectMapper, executionCounter, Executions.DEFAULT_EXECUTIONS_TO_STORE, Executions.DEFAULT_FINISHED_EXECUTIONS_TO_STORE);
        projectExecutor = new ProjectExecutor(executor, executions, throttler, concurrentExecutions) {
            @Override
            protected StopWatch createStopWatch() {
                // ExecutionsResource.this is needed because a bare makeStopWatch here would
                // resolve to the anonymous ProjectExecutor itself.
                return ExecutionsResource.this.makeStopWatch();
            }

            @Override
            protected String createExecutionId() {
                return ExecutionsResource.this.makeExecutionId();
            }
        };
        recipeExecutor = new RecipeExecutor(projectExecutor);
        // A fresh ProjectRepositories object rather than the Guice-provided one.
        repositories = new ProjectRepositories();
    }


    /**
     * Overridable factory; it is reached only through the ProjectExecutor built by the
     * package-private constructor.
     */
    protected StopWatch makeStopWatch() {
        return new StopWatch();
    }

    /**
     * Runs a JSON test recipe. Checks are done in order: an expired license gives 403, a missing
     * body gives 400, and a callback URL, if present, must pass ProjectExecutor.isValidUrl or the
     * answer is 400. An ID is generated and logged, and then the recipe is either parked as
     * pending when it references files the server cannot resolve, or run right away.
     * MissingFileException becomes 400 with its message, and any other exception becomes 500.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Post test recipe", response = Response.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "OK", response = ProjectResultReport.class),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Bad Request"),
            @ApiResponse(code = HTTP_STATUS_TOO_MANY_REQUESTS, message = "Too many requests"),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Server error")
    })
    public Response postRecipeExecution(@NotNull TestCaseStruct testCase,
                                        @QueryParam("async") @DefaultValue("true") boolean asynchronous,
                                        @QueryParam("callback") String callbackUrl,
                                        @Context HttpServletRequest request) {
        try {
            if (GuiceResourceProvider.isLicenseExpired()) {
                return forbiddenLicenseResponse();
            }

            // The @NotNull annotation does not stop a null body from reaching this line, so an
            // empty recipe is rejected here explicitly, with an analytics message instead of body
            // content.
            if (testCase == null) {
                LOG.info("Empty recipe received from user {} and host {}", request.getRemoteUser(), request.getRemoteAddr());
                return responseWith(BAD_REQUEST).withAnalyticsMessage("No recipe provided").build();
            }

            // No callback means no check; only a supplied URL is validated.
            if (callbackUrl != null && !projectExecutor.isValidUrl(callbackUrl)) {
                LOG.info("Invalid callback URL {} received from user {} and host {}", callbackUrl, request.getRemoteUser(), request.getRemoteAddr());
                return responseWith(BAD_REQUEST).withContent("Malformed callback URL").build();
            }

            // Generated before the file checks so that the pending entry and the response carry
            // the same ID, which the client then uses with addFile.
            String executionId = makeExecutionId();
            LOG.info(LogMessages.RECIPE_RECEIVED, request.getRemoteUser(), request.getRemoteAddr(), executionId);

            // Either an invalid data-source file path or an unresolved client-certificate file
            // parks the run: nothing executes, and the client gets the pending response and must
            // upload the files to {executionId}/files.
            if (hasInvalidFileReference(testCase.testSteps) || hasUnresolvedCertificateFiles(testCase)) {
                executions.addPendingExecution(new PendingRecipeExecution(recipeExecutor, testCase, executionId, callbackUrl));
                return executions.createPendingExecutionResponse(executionId);
            }

            // A direct run has no uploaded files, hence the empty list.
            return recipeExecutor.executeTestRecipe(testCase, executionId, asynchronous, Collections.emptyList(), callbackUrl);
        } catch (MissingFileException e) {
            LOG.info("File in allowed file path doesn't exist: {}", e.getMissingFilePath());
            return responseWith(BAD_REQUEST).withContent(e.getMessage()).build();
        } catch (Exception e) {
            LOG.error("Unexpected error during execution. Responding with 500 Internal Server Error", e);
            return responseWith(Status.INTERNAL_SERVER_ERROR).withContent(e.getMessage()).build();
        }
    }

    /**
     * Runs a project posted as raw XML. The body is buffered and wrapped in a CountingInputStream,
     * and that same stream is passed on along with the parsed project, so the number of bytes
     * consumed while parsing can be read from it afterwards. No callback URL validation happens
     * here; the URL is passed to executeProject as given.
     */
    @Path("xml")
    @POST
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Post test project", response = Response.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "OK", response = ProjectResultReport.class),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Bad Request"),
            @ApiResponse(code = HTTP_STATUS_TOO_MANY_REQUESTS, message = "Too many requests"),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Server error")
    })
    public Response postProjectExecution(@NotNull InputStream proj,
                                         @QueryParam("testCaseName") String testCaseName,
                                         @QueryParam("testSuiteName") String testSuiteName,
                                         @QueryParam("async") @DefaultValue("true") boolean asynchronous,
                                         @QueryParam("callback") String callbackUrl,
                                         @QueryParam("clientCertFileName") String clientCertFileName,
                                         @QueryParam("clientCertPassword") String clientCertPassword,
                                         @QueryParam("environment") String environment,
                                         @Context HttpServletRequest request) {

        try {
            if (GuiceResourceProvider.isLicenseExpired()) {
                return forbiddenLicenseResponse();
            }
            CountingInputStream countingInputStream = new CountingInputStream(new BufferedInputStream(proj));
            // The project is parsed straight from the request stream; nothing is written to disk
            // first.
            WsdlProjectPro project = new WsdlProjectPro(countingInputStream, null);
            return projectExecutor.executeProject(testCaseName, testSuiteName, asynchronous, callbackUrl,
                    clientCertFileName, clientCertPassword, environment, request, countingInputStream, project);
        } catch (MissingFileException e) {
            LOG.info("File in allowed file path doesn't exist: {}", e.getMissingFilePath());
            return responseWith(BAD_REQUEST).withContent(e.getMessage()).build();
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            return responseWith(Status.INTERNAL_SERVER_ERROR).withContent(e.getMessage()).build();
        }
    }

    /**
     * Runs a project posted as multipart form data. Every part is first saved to a file. Files
     * ending in ".xml" become the project stream; any other file is read as a JSON list of
     * Parameters. If several files match, the last one of each kind wins. Without an XML file the
     * answer is 400. The finally block closes the stream and deletes every saved file, including
     * after the early returns.
     */
    @Path("xml")
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Post test project", response = Response.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "OK", response = ProjectResultReport.class),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Bad Request"),
            @ApiResponse(code = HTTP_STATUS_TOO_MANY_REQUESTS, message = "Too many requests"),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Server error")
    })
    public Response postProjectExecution(@ApiParam(value = "formDataMultiPart", required = true) FormDataMultiPart formDataMultiPart,
                                         @QueryParam("testCaseName") String testCaseName,
                                         @QueryParam("testSuiteName") String testSuiteName,
                                         @QueryParam("async") @DefaultValue("true") boolean asynchronous,
                                         @QueryParam("callback") String callbackUrl,
                                         @QueryParam("clientCertFileName") String clientCertFileName,
                                         @QueryParam("clientCertPassword") String clientCertPassword,
                                         @QueryParam("environment") String environment,
                                         @Context HttpServletRequest request) {
        // Created before the try so that the finally block can delete whatever was saved, even if
        // saving fails partway through.
        List<File> files = new ArrayList<>();
        CountingInputStream projectFileStream = null;
        try {
            if (GuiceResourceProvider.isLicenseExpired()) {
                return forbiddenLicenseResponse();
            }
            // Appends to the caller's list as each part is written, so files saved before a
            // failure still get deleted in finally.
            collectUploadedFiles(formDataMultiPart, files);

            List<Parameters> parameters = null;
            for (File file : files) {
                // The suffix check is case-sensitive: "project.XML" falls into the parameters
                // branch and is parsed as JSON.
                if (file.getName().endsWith(".xml")) {
                    // Closes the previously opened project stream before replacing it, so that
                    // only the last XML file stays open.
                    IOUtils.closeQuietly(projectFileStream);
                    projectFileStream = new CountingInputStream(new BufferedInputStream(new FileInputStream(file)));
                } else {
                    // Reads the whole file as UTF-8; a file that is not a JSON array of Parameters
                    // makes readValue throw, which ends in the 500 handler.
                    String parametersJson = Files.toString(file, StandardCharsets.UTF_8);
                    parameters = objectMapper.readValue(parametersJson, new TypeReference<List<Parameters>>() {
                    });
                }
            }
            if (projectFileStream == null) {
                return responseWith(BAD_REQUEST).withContent("Couldn't read project file.").build();
            }
            WsdlProjectPro project = new WsdlProjectPro(projectFileStream, null);
            // Parameters are applied after parsing and before execution, so they override values
            // stored in the project file.
            if (parameters != null) {
                applyParameters(parameters, project);
            }
            return projectExecutor.executeProject(testCaseName, testSuiteName, asynchronous, callbackUrl,
                    clientCertFileName, clientCertPassword, environment, request, projectFileStream, project);
        } catch (MissingFileException e) {
            LOG.info("File in allowed file path doesn't exist: {}", e.getMissingFilePath());
            return responseWith(BAD_REQUEST).withContent(e.getMessage()).build();
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            return responseWith(Status.INTERNAL_SERVER_ERROR).withContent(e.getMessage()).build();
        } finally {
            // Runs after executeProject returns, so the stream is closed and the uploaded files
            // are deleted by then.
            IOUtils.closeQuietly(projectFileStream);
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Saves every part of every form field to disk, each under a fresh random ID, so that parts
     * from one request never share a folder or overwrite each other even when their file names
     * match.
     */
    private void collectUploadedFiles(FormDataMultiPart formDataMultiPart, List<File> files) throws IOException {
        for (List<FormDataBodyPart> parts : formDataMultiPart.getFields().values()) {
            for (FormDataBodyPart part : parts) {
                files.add(saveFormDataPart(part, makeExecutionId()));
            }
        }
    }

    /**
     * Parameters with no target name set project-level properties straight away. Named ones are
     * indexed by target name, and a later entry with the same name replaces an earlier one. Every
     * test suite, and every test case inside it, whose name matches a key then gets that entry's
     * properties. For example, [{properties:{a:1}}, {targetName:"Login", properties:{b:2}}] sets
     * a=1 on the project and b=2 on any suite or case named Login. A suite and a case that share a
     * name both receive the same set, and names that match nothing are ignored.
     */
    private void applyParameters(List<Parameters> parameters, WsdlProjectPro project) {
        Map<String, Parameters> allNamedParameters = new HashMap<>();
        for (Parameters unit : parameters) {
            // Both null and empty target names count as project-level.
            if (StringUtils.isNullOrEmpty(unit.getTargetName())) {
                for (Map.Entry<String, String> param : unit.getProperties().entrySet()) {
                    project.setPropertyValue(param.getKey(), param.getValue());
                }
            } else {
                allNamedParameters.put(unit.getTargetName(), unit);
            }
        }
        for (WsdlTestSuite ts : project.getTestSuiteList()) {
            applyParametersToItem(ts, allNamedParameters);
            for (WsdlTestCase tc : ts.getTestCaseList()) {
                applyParametersToItem(tc, allNamedParameters);
            }
        }
    }

    /**
     * Looks up the item by its exact name and copies each property onto it; items with no matching
     * entry are left unchanged.
     */
    private void applyParametersToItem(AbstractTestPropertyHolderWsdlModelItem item, Map<String, Parameters> namedParameters) {
        Parameters params = namedParameters.get(item.getName());
        if (params != null) {
            for (Map.Entry<String, String> p : params.getProperties().entrySet()) {
                item.setPropertyValue(p.getKey(), p.getValue());
            }
        }
    }

    /**
     * Runs a composite project posted as a raw zip. The archive is extracted into a new temp
     * directory under the data directory, and the project is loaded from the extracted directory
     * path. The counting stream over the zip bytes goes to executeProject. The finally block
     * deletes the whole temp directory, which may be the parent of the directory the project was
     * loaded from.
     */
    @Path("composite")
    @POST
    @Consumes("application/zip")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Post composite Ready! API project", response = Response.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "OK", response = ProjectResultReport.class),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Bad Request"),
            @ApiResponse(code = HTTP_STATUS_TOO_MANY_REQUESTS, message = "Too many requests"),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Server error")
    })
    public Response postCompositeProjectExecution(@NotNull InputStream zipStream,
                                                  @QueryParam("testCaseName") String testCaseName,
                                                  @QueryParam("testSuiteName") String testSuiteName,
                                                  @QueryParam("async") @DefaultValue("true") boolean asynchronous,
                                                  @QueryParam("callback") String callbackUrl,
                                                  @QueryParam("clientCertFileName") String clientCertFileName,
                                                  @QueryParam("clientCertPassword") String clientCertPassword,
                                                  @QueryParam("environment") String environment,
                                                  @Context HttpServletRequest request) {
        // Declared outside the try so the finally block can find the extracted directory.
        File projectDir = null;
        try {
            if (GuiceResourceProvider.isLicenseExpired()) {
                return forbiddenLicenseResponse();
            }
            CountingInputStream countingInputStream = new CountingInputStream(new BufferedInputStream(zipStream));
            // Assigned before the project is loaded, so that cleanup still happens if loading or
            // execution fails.
            projectDir = unzipToTempDirectory(countingInputStream);
            WsdlProjectPro project = new WsdlProjectPro(projectDir.getAbsolutePath());
            return projectExecutor.executeProject(testCaseName, testSuiteName, asynchronous, callbackUrl,
                    clientCertFileName, clientCertPassword, environment, request, countingInputStream, project);
        } catch (MissingFileException e) {
            LOG.info("File in allowed file path doesn't exist: {}", e.getMissingFilePath());
            return responseWith(BAD_REQUEST).withContent(e.getMessage()).build();
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            return responseWith(Status.INTERNAL_SERVER_ERROR).withContent(e.getMessage()).build();
        } finally {
            if (projectDir != null) {
                try {
                    // getUnzipTempDirectory is needed because projectDir may be a folder inside
                    // the temp directory; deleting only projectDir would leave the temp directory
                    // behind.
                    FileUtils.deleteDirectory(getUnzipTempDirectory(projectDir));
                } catch (IOException e) {
                    LOG.error("Failed to delete temporary composite project directory", e);
                }
            }
        }
    }

    /**
     * Multipart form of the composite endpoint: parts are saved the same way as in the XML
     * multipart version, files ending in ".zip" (case-sensitive) supply the archive, and any other
     * file is read as a JSON Parameters list, with the last file of each kind winning. The chosen
     * zip is extracted, parameters are applied, and then the project runs. The finally block
     * removes both the extracted directory and the uploaded files.
     */
    @Path("composite")
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Post composite Ready! API project", response = Response.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "OK", response = ProjectResultReport.class),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Bad Request"),
            @ApiResponse(code = HTTP_STATUS_TOO_MANY_REQUESTS, message = "Too many requests"),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Server error")
    })
    public Response postCompositeProjectExecution(@ApiParam(value = "formDataMultiPart", required = true) FormDataMultiPart formDataMultiPart,
                                                  @QueryParam("testCaseName") String testCaseName,
                                                  @QueryParam("testSuiteName") String testSuiteName,
                                                  @QueryParam("async") @DefaultValue("true") boolean asynchronous,
                                                  @QueryParam("callback") String callbackUrl,
                                                  @QueryParam("clientCertFileName") String clientCertFileName,
                                                  @QueryParam("clientCertPassword") String clientCertPassword,
                                                  @QueryParam("environment") String environment,
                                                  @Context HttpServletRequest request) {
        File projectDir = null;
        List<File> files = new ArrayList<>();
        try {
            if (GuiceResourceProvider.isLicenseExpired()) {
                return forbiddenLicenseResponse();
            }

            collectUploadedFiles(formDataMultiPart, files);

            // Declared inside the try, so unlike in the XML multipart version the finally block
            // does not close it.
            CountingInputStream projectFileStream = null;
            List<Parameters> parameters = null;
            for (File file : files) {
                if (file.getName().endsWith(".zip")) {
                    // Closes any earlier zip stream when a later one replaces it.
                    IOUtils.closeQuietly(projectFileStream);
                    projectFileStream = new CountingInputStream(new BufferedInputStream(new FileInputStream(file)));
                } else {
                    String parametersJson = Files.toString(file, StandardCharsets.UTF_8);
                    parameters = objectMapper.readValue(parametersJson, new TypeReference<List<Parameters>>() {
                    });
                }
            }
            if (projectFileStream == null) {
                return responseWith(BAD_REQUEST).withContent("Couldn't read project file.").build();
            }
            // Extraction reads from the counting stream, so its byte count covers the archive that
            // is handed to executeProject.
            projectDir = unzipToTempDirectory(projectFileStream);
            WsdlProjectPro project = new WsdlProjectPro(projectDir.getAbsolutePath());
            if (parameters != null) {
                applyParameters(parameters, project);
            }

            return projectExecutor.executeProject(testCaseName, testSuiteName, asynchronous, callbackUrl,
                    clientCertFileName, clientCertPassword, environment, request, projectFileStream, project);
        } catch (MissingFileException e) {
            LOG.info("File in allowed file path doesn't exist: {}", e.getMissingFilePath());
            return responseWith(BAD_REQUEST).withContent(e.getMessage()).build();
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            return responseWith(Status.INTERNAL_SERVER_ERROR).withContent(e.getMessage()).build();
        } finally {
            if (projectDir != null) {
                try {
                    // Deletes the temp directory created by extraction, not just the folder the
                    // project was loaded from.
                    FileUtils.deleteDirectory(getUnzipTempDirectory(projectDir));
                } catch (IOException e) {
                    LOG.error("Failed to delete temporary composite project directory", e);
                }
            }
            // The saved upload files, including the zip itself, are deleted separately from the
            // extracted tree.
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Runs tests generated from a Swagger definition sent as JSON. A new SwaggerExecutor is built
     * around the shared ProjectExecutor for each request. Only the license is checked here, and
     * there is no try/catch, so any exception from executeSwagger leaves this method unhandled.
     */
    @Path("swagger")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Post a swagger definition to create Test Case for defined operations and execute them.", response = Response.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "OK", response = ProjectResultReport.class),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Bad Request"),
            @ApiResponse(code = HTTP_STATUS_TOO_MANY_REQUESTS, message = "Too many requests"),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Server error")
    })
    public Response postSwaggerDefinition(@NotNull InputStream swagger,
                                          @QueryParam("endpoint") String endpoint,
                                          @QueryParam("swaggerEndpoint") String swaggerEndpoint,
                                          @QueryParam("callback") String callbackUrl,
                                          @QueryParam("async") @DefaultValue("true") boolean asynchronous,
                                          @Context HttpServletRequest request) {

        if (GuiceResourceProvider.isLicenseExpired()) {
            return forbiddenLicenseResponse();
        }

        // The media type tells the executor how to parse the body; the YAML endpoint passes
        // "application/yaml" instead.
        return new SwaggerExecutor(projectExecutor).executeSwagger(swagger, swaggerEndpoint, callbackUrl, endpoint, asynchronous, request, MediaType.APPLICATION_JSON);
    }

    /**
     * YAML counterpart of postSwaggerDefinition; it differs only in the consumed media type and
     * the content type it passes on.
     */
    @Path("swagger")
    @POST
    @Consumes("application/yaml")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Post a swagger definition to create Test Case for defined operations and execute them.", response = Response.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "OK", response = ProjectResultReport.class),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Bad Request"),
            @ApiResponse(code = HTTP_STATUS_TOO_MANY_REQUESTS, message = "Too many requests"),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Server error")
    })
    public Response postSwaggerYamlDefinition(@NotNull InputStream swagger,
                                              @QueryParam("endpoint") String endpoint,
                                              @QueryParam("swaggerEndpoint") String swaggerEndpoint,
                                              @QueryParam("callback") String callbackUrl,
                                              @QueryParam("async") @DefaultValue("true") boolean asynchronous,
                                              @Context HttpServletRequest request) {

        if (GuiceResourceProvider.isLicenseExpired()) {
            return forbiddenLicenseResponse();
        }

        return new SwaggerExecutor(projectExecutor).executeSwagger(swagger, swaggerEndpoint, callbackUrl, endpoint, asynchronous, request, "application/yaml");
    }


    /**
     * Runs a project that already exists in a server-side repository, named by file and optionally
     * by repository. The JSON body, if present, is a list of Parameters applied before the run. An
     * unknown repository or project file is the client's error (400). No callback, certificate or
     * byte-counting stream is passed on, so those arguments of executeProject are null.
     */
    @Path("project")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Post a request to execute a Ready! API project which exists on TestServer", response = Response.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "OK", response = ProjectResultReport.class),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Bad Request"),
            @ApiResponse(code = HTTP_STATUS_TOO_MANY_REQUESTS, message = "Too many requests"),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Server error")
    })
    public Response postRequestToRunProjectFromRepository(List<Parameters> parameters,
                                                          @QueryParam("projectFileName") String projectFileName,
                                                          @QueryParam("repositoryName") String repositoryName,
                                                          @QueryParam("testCaseName") String testCaseName,
                                                          @QueryParam("testSuiteName") String testSuiteName,
                                                          @QueryParam("async") @DefaultValue("true") boolean asynchronous,
                                                          @QueryParam("environment") String environment,
                                                          @Context HttpServletRequest request) {

        try {
            if (GuiceResourceProvider.isLicenseExpired()) {
                return forbiddenLicenseResponse();
            }
            ProjectRepository repository = findRepository(repositoryName);
            // The project is loaded from the repository's copy of the file, so applied parameters
            // change only this in-memory project.
            WsdlProjectPro project = repository.getProject(projectFileName);
            if (parameters != null) {
                applyParameters(parameters, project);
            }
            // Callback, client certificate name, password and input stream are all null for
            // repository runs.
            return projectExecutor.executeProject(testCaseName, testSuiteName, asynchronous, null,
                    null, null, environment, request, null, project);
        } catch (MissingFileException e) {
            LOG.info("File in allowed file path doesn't exist: {}", e.getMissingFilePath());
            return responseWith(BAD_REQUEST).withContent(e.getMessage()).build();
        } catch (RepositoryNotFoundException | ProjectFileNotFoundInRepositoryException e) {
            LOG.info(e.getMessage());
            return responseWith(BAD_REQUEST).withContent(e.getMessage()).build();
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            return responseWith(Status.INTERNAL_SERVER_ERROR).withContent(e.getMessage()).build();
        }
    }

    /**
     * A null name selects the default repository; any other name, including an empty one, is
     * looked up as given and may throw RepositoryNotFoundException.
     */
    private ProjectRepository findRepository(String repositoryName) throws RepositoryNotFoundException {
        return repositoryName == null ? repositories.getDefaultRepository() : repositories.getProjectRepository(repositoryName);
    }

    // The temp directory that unzipToTempDirectory created for the directory it returned
    private File getUnzipTempDirectory(File projectDir) {
        // If the directory's parent is the data directory itself, projectDir is the temp directory
        // and is returned as is. Otherwise projectDir is the single top-level folder inside the
        // temp directory, and its parent is returned. For example, for temp directory <data>/t1
        // and an archive holding only MyProj/..., projectDir is <data>/t1/MyProj and <data>/t1 is
        // returned.
        return projectDir.getParentFile().toPath().equals(ReadyApiPaths.readyApiDataDir()) ? projectDir : projectDir.getParentFile();
    }

    // Returns the single top-level directory of the archive if there is one, else the temp directory itself
    private File unzipToTempDirectory(InputStream zipStream) throws IOException {
        // A null prefix lets the JDK choose the whole directory name; the directory is created
        // directly under the data directory, which getUnzipTempDirectory relies on.
        File tempDirectory = java.nio.file.Files.createTempDirectory(ReadyApiPaths.readyApiDataDir(), null).toFile();
        File file;
        // Entries are copied through this 1 KB buffer, which is reused for every entry.
        byte[] buffer = new byte[1024];
        // The trailing separator matters: without it, an entry resolving to a sibling such as
        // <data>/t10/x would pass a prefix check against <data>/t1.
        String tempDirectoryPath = tempDirectory.getCanonicalPath() + File.separator;

        try (ZipInputStream inputStream = new ZipInputStream(zipStream)) {
            ZipEntry ze = inputStream.getNextEntry();
            while (ze != null) {
                // Directory entries and entries with empty names are skipped; folders are created
                // only as parents of files, so empty folders in the archive are not reproduced.
                if (!ze.isDirectory() && StringUtils.hasContent(ze.getName())) {
                    String fileName = ze.getName();
                    File newFile = new File(tempDirectory, fileName);
                    // The canonical path resolves ".." segments, so an entry such as "../x"
                    // resolves outside the temp directory and the whole extraction stops with an
                    // IOException.
                    if (!newFile.getCanonicalPath().startsWith(tempDirectoryPath)) {
                        throw new IOException("Archive entry is outside of the target directory: " + fileName);
                    }
                    Files.createParentDirs(newFile);
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        // read on a ZipInputStream returns only the current entry's bytes and
                        // returns -1 at the entry's end, so this loop copies exactly one entry.
                        while ((len = inputStream.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                ze = inputStream.getNextEntry();
            }
            // Closes the last entry before the try-with-resources closes the stream, and with it
            // the caller's stream as well.
            inputStream.closeEntry();
        }

        File[] files = tempDirectory.listFiles();
        // Unwraps a single top-level folder. An archive holding only MyProj/settings.xml and
        // MyProj/a.xml yields the MyProj folder, while an archive with any file at its root, or
        // with two top-level folders, yields the temp directory itself.
        if (files != null && files.length == 1 && files[0].isDirectory()) {
            file = files[0];
        } else {
            file = tempDirectory;
        }

        return file;
    }

    /**
     * A fresh resolver is built for each recipe; it reports whether any client-certificate file
     * named in the recipe still has to be uploaded.
     */
    private boolean hasUnresolvedCertificateFiles(TestCaseStruct testCase) {
        ClientCertificateResolver clientCertificateResolver = new ClientCertificateResolver(testCase);
        return clientCertificateResolver.hasUnresolvedFiles();
    }

    /**
     * Random UUID string. Overridable, and used both for execution IDs and for the per-part
     * folders of multipart uploads.
     */
    protected String makeExecutionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Shared 403 answer returned by every submit endpoint once the license has expired.
     */
    private Response forbiddenLicenseResponse() {
        return responseWith(Status.FORBIDDEN).withContent("Ready! API TestServer license has expired!!").build();
    }

    /**
     * Supplies the files a pending execution is waiting for. An unknown ID or an ID that is not
     * pending gives 422. If the uploaded file names do not cover every unresolved name, the answer
     * is 412 with a report of what is still missing. Otherwise each part is saved under the
     * execution ID and marked resolved, the execution leaves the pending list, and it is
     * performed. Unlike the project upload endpoints, this method does not delete the saved files.
     */
    @POST
    @Path("{executionId}/files")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Post test recipe", response = Response.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "OK", response = ProjectResultReport.class),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Bad Request"),
            @ApiResponse(code = HttpServletResponse.SC_PRECONDITION_FAILED, message = "Precondition Failed", response = ProjectResultReport.class),
            @ApiResponse(code = HTTP_STATUS_UNPROCESSABLE_ENTITY, message = "Not a pending execution"),
            @ApiResponse(code = HTTP_STATUS_TOO_MANY_REQUESTS, message = "Too many requests"),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Server error")
    })
    public Response addFile(@ApiParam(value = "formDataMultiPart", required = true) FormDataMultiPart formDataMultiPart,
                            @PathParam("executionId") String executionId,
                            @QueryParam("async") @DefaultValue("true") boolean asynchronous) {
        try {
            if (GuiceResourceProvider.isLicenseExpired()) {
                return forbiddenLicenseResponse();
            }
            PendingExecution pendingExecution = null;
            // Linear search with exact string comparison; the first pending execution with that ID
            // is used.
            for (PendingExecution pending : executions.getPendingExecutions()) {
                if (pending.getExecutionID().equals(executionId)) {
                    pendingExecution = pending;
                    break;
                }
            }
            if (pendingExecution == null) {
                LOG.info("Attempt to add files to non-pending execution with ID {}", executionId);
                return responseWith(HTTP_STATUS_UNPROCESSABLE_ENTITY).withContent("Not a pending execution")
                        .withAnalyticsMessage("Not a pending execution").build();
            }
            List<String> uploadedFileNames = getUploadedFileNames(formDataMultiPart);
            Set<String> unresolvedFiles = pendingExecution.getUnresolvedFileNames();
            // Extra files are accepted; only missing ones fail. For example, unresolved {a.csv,
            // b.xlsx} with uploads [a.csv] gives 412, while uploads [a.csv, b.xlsx, c.txt] go
            // through.
            if (!uploadedFileNames.containsAll(unresolvedFiles)) {
                LOG.info("Files received for execution {}, but not all unresolved files were provided", executionId);
                return responseWith(Status.PRECONDITION_FAILED.getStatusCode()).withAnalyticsMessage("Not all files are provided")
                        .withContent(unresolvedFilesMessage(pendingExecution)).build();
            }

            // Files are saved and resolved before the execution is removed and performed, so it
            // runs with all of its files present.
            saveFilesForExecution(formDataMultiPart.getFields(), pendingExecution);
            // Removing it before perform means a second upload for the same ID now gets 422
            // instead of running the execution twice.
            executions.removePendingExecution(pendingExecution);
            return pendingExecution.perform(asynchronous);
        } catch (Exception e) {
            LOG.error("Failed to read file from request.", e);
            return responseWith(Status.INTERNAL_SERVER_ERROR).withContent(e.getMessage()).build();
        }
    }

    /**
     * Lists the executions kept by the registry. The analytics call runs first, and the JSON
     * report is written with the shared indented mapper plus a trailing newline.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns last executions", response = Response.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "OK", response = ProjectResultReports.class),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Server error")
    })
    public Response getExecutions() {
        try {
            Analytics.trackAction(AnalyticsAction.EXECUTION_LIST_REQUEST.getCategory(), AnalyticsAction.EXECUTION_LIST_REQUEST.getActionName());
            ProjectResultReports reports = new ProjectResultReports(executions.createExecutionsReport());
            return responseWith(OK).withContent(objectMapper.writeValueAsString(reports) + "\n").build();
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            return responseWith(Status.INTERNAL_SERVER_ERROR).withContent(e.getMessage()).build();
        }
    }

    /**
     * Delegates cancellation to the registry, which builds the response for a found or missing
     * execution; only unexpected exceptions are turned into 500 here.
     */
    @DELETE
    @Path("{executionID}")
    @ApiOperation(value = "Cancels execution", response = Response.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_NO_CONTENT, message = "Execution canceled"),
            @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "Execution not found"),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Server error")
    })
    public Response cancelExecution(@PathParam("executionID") String executionID) {
        try {
            LOG.info("Cancel execution received for ExecutionID {}", executionID);
            Analytics.trackAction(AnalyticsAction.EXECUTION_CANCELED_REQUEST.getCategory(), AnalyticsAction.EXECUTION_CANCELED_REQUEST.getActionName());
            return executions.cancelExecution(executionID);
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            return responseWith(Status.INTERNAL_SERVER_ERROR).withContent(e.getMessage()).build();
        }
    }

    /**
     * The throttler is passed in so the status report can include throttling information alongside
     * the execution's result.
     */
    @GET
    @Path("{executionID}/status")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets execution report", response = Response.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "OK", response = ProjectResultReport.class),
            @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "Execution not found"),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Server error")
    })
    public Response getExecutionStatus(@PathParam("executionID") String executionID) {
        try {
            LOG.debug("Status requested for execution with ExecutionID {}", executionID);
            // Builds the whole response, including the not-found case, inside Executions.
            return executions.createExecutionReport(executionID, throttler);
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            return responseWith(Status.INTERNAL_SERVER_ERROR).withContent(e.getMessage()).build();
        }
    }

    /**
     * Returns the HAR message exchange of one transaction, but only after the execution has
     * finished; before that, the registry's pending-or-running response is returned instead. A
     * missing transaction gives 404. The analytics event is in finally, so it is tracked for every
     * outcome.
     */
    @GET
    @Path("{executionID}/transactions/{transactionId}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets message exchange for a test step execution transaction", response = Response.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "OK", response = HarLogRoot.class),
            @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "Execution or transaction not found"),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Server error")
    })
    public Response getMessageExchange(@PathParam("executionID") String executionID, @PathParam("transactionId") String transactionId) {
        try {
            if (executions.isFinished(executionID)) {
                HarLogRoot harLogRoot = messageExchangeReader.getMessageExchange(executionID, transactionId);
                return responseWith(OK.getStatusCode()).withContent(objectMapper.writeValueAsString(harLogRoot)).build();
            } else {
                return executions.createPendingOrRunningExecutionResponse(executionID);
            }
        } catch (TransactionNotFoundException e) {
            LOG.warn(e.getMessage(), e);
            return responseWith(Status.NOT_FOUND).withContent(e.getMessage()).build();
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            return responseWith(Status.INTERNAL_SERVER_ERROR).withContent(e.getMessage()).build();
        } finally {
            Analytics.trackAction(AnalyticsAction.MESSAGE_EXCHANGE_REQUEST.getCategory(), AnalyticsAction.MESSAGE_EXCHANGE_REQUEST.getActionName());
        }
    }

    /**
     * Same flow as the single-transaction variant, but returns every message exchange of the
     * execution in one HAR log.
     */
    @GET
    @Path("{executionID}/logs")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets message exchange for a test step execution transaction", response = Response.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "OK", response = HarLogRoot.class),
            @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "Execution or transaction not found"),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Server error")
    })
    public Response getMessageExchange(@PathParam("executionID") String executionID) {
        try {
            if (executions.isFinished(executionID)) {
                HarLogRoot harLogRoot = messageExchangeReader.getMessageExchanges(executionID);
                return responseWith(OK.getStatusCode()).withContent(objectMapper.writeValueAsString(harLogRoot)).build();
            } else {
                return executions.createPendingOrRunningExecutionResponse(executionID);
            }
        } catch (TransactionNotFoundException e) {
            LOG.warn(e.getMessage(), e);
            return responseWith(Status.NOT_FOUND).withContent(e.getMessage()).build();
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            return responseWith(Status.INTERNAL_SERVER_ERROR).withContent(e.getMessage()).build();
        } finally {
            Analytics.trackAction(AnalyticsAction.MESSAGE_EXCHANGE_REQUEST.getCategory(), AnalyticsAction.MESSAGE_EXCHANGE_REQUEST.getActionName());
        }
    }

    /**
     * Returns true as soon as any data-source step names an Excel or plain file whose path
     * GuiceResourceProvider.isValidFilePath rejects. It recurses into the steps nested inside
     * data-source steps. Steps of any other type are not inspected, and a null array counts as no
     * invalid reference.
     */
    private boolean hasInvalidFileReference(TestStepStruct[] testSteps) {
        if (testSteps == null) {
            return false;
        }
        for (TestStepStruct testStep : testSteps) {
            if (testStep instanceof DataSourceTestStepStruct) {
                DataSourceTestStepStruct dataSourceTestStepStruct = (DataSourceTestStepStruct) testStep;
                DataSourceStruct dataSource = dataSourceTestStepStruct.dataSource;
                // Each data-source kind is checked only when it is set; a step with neither kind
                // passes unless its nested steps fail.
                if ((dataSource.excel != null && !GuiceResourceProvider.isValidFilePath(dataSource.excel.file)) ||
                        (dataSource.file != null && !GuiceResourceProvider.isValidFilePath(dataSource.file.file)) ||
                        hasInvalidFileReference(dataSourceTestStepStruct.testSteps)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the content-disposition file name of every part in every field, in order;
     * duplicates are kept, which does not affect the containsAll check in addFile.
     */
    private List<String> getUploadedFileNames(FormDataMultiPart formDataMultiPart) {
        List<String> unresolvedFiles = new ArrayList<>();
        for (List<FormDataBodyPart> parts : formDataMultiPart.getFields().values()) {
            for (FormDataBodyPart part : parts) {
                unresolvedFiles.add(part.getContentDisposition().getFileName());
            }
        }
        return unresolvedFiles;
    }

    /**
     * Writes each part into the execution's folder and marks its file name resolved on the pending
     * execution right after it is saved, so a failed save leaves the later files unresolved.
     */
    private List<File> saveFilesForExecution(Map<String, List<FormDataBodyPart>> parts, PendingExecution pendingExecution) throws IOException {
        List<File> files = new ArrayList<>();
        for (List<FormDataBodyPart> formDataBodyParts : parts.values()) {
            for (FormDataBodyPart formDataBodyPart : formDataBodyParts) {
                files.add(saveFormDataPart(formDataBodyPart, pendingExecution.getExecutionID()));
                pendingExecution.resolveFile(formDataBodyPart.getContentDisposition().getFileName());
            }
        }
        return files;
    }

    /**
     * Synchronized on the singleton resource, so only one part is written to disk at a time across
     * all requests. The target path comes from FileAttachments.createFileName using the execution
     * ID and the part's file name. Parent folders are created, and an existing file at that path
     * is overwritten.
     */
    private synchronized File saveFormDataPart(FormDataBodyPart part, String executionID) throws IOException {
        ContentDisposition contentDisposition = part.getContentDisposition();
        File file = new File(FileAttachments.createFileName(executionID, contentDisposition.getFileName()));
        Files.createParentDirs(file);
        try (InputStream fileInputStream = part.getValueAs(InputStream.class);
             OutputStream out = new FileOutputStream(file)) {
            IOUtils.copy(fileInputStream, out);
        }
        return file;
    }

    /**
     * Builds the 412 body: a pending report listing the files this execution still lacks,
     * serialized as JSON.
     */
    private String unresolvedFilesMessage(PendingExecution pendingExecution) throws JsonProcessingException {
        return toJson(ProjectResultReport.makePendingProjectResultReport(pendingExecution.getExecutionID(), pendingExecution.getUnresolvedFileStructs()));
    }

    /**
     * Uses the shared mapper and appends a newline, as getExecutions does.
     */
    private String toJson(ProjectResultReport projectResultReport) throws JsonProcessingException {
        return objectMapper.writeValueAsString(projectResultReport) + "\n";
    }

    /**
     * Package-private accessor to the counter created in the constructor.
     */
    TestCaseExecutionCounter getExecutionCounter() {
        return executionCounter;
    }
}
