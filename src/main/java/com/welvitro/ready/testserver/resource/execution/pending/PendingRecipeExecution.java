/*
 * Pending run of a parsed recipe test case, which is edited in place as uploads resolve. Its two
 * resolvers cover data source files and client certificates inside the test case. perform then
 * gives the updated test case, the execution ID, the files used and the callback URL to the recipe
 * executor.
 */
package com.welvitro.ready.testserver.resource.execution.pending;

import com.welvitro.ready.recipe.ParseException;
import com.welvitro.ready.recipe.teststeps.TestCaseStruct;
import com.welvitro.ready.testserver.resource.execution.RecipeExecutor;
import com.welvitro.ready.testserver.resource.files.ClientCertificateResolver;
import com.welvitro.ready.testserver.resource.files.JsonDataSourceResolver;

import java.io.IOException;

import javax.ws.rs.core.Response;

public class PendingRecipeExecution extends PendingExecution {
    private final RecipeExecutor executor;
    private final TestCaseStruct testCase;

    public PendingRecipeExecution(RecipeExecutor executor, TestCaseStruct testCase,
            String executionID, String callBackUrl) {
        super(executionID, callBackUrl);
        this.executor = executor;
        this.testCase = testCase;
        // Both resolvers rewrite paths inside the same testCase object that perform later passes
        // on, so resolving has to happen before perform.
        resolvers.add(new JsonDataSourceResolver(testCase));
        resolvers.add(new ClientCertificateResolver(testCase));
    }

    @Override
    public Response perform(boolean async) throws IOException, ParseException {
        return executor.executeTestRecipe(testCase, getExecutionID(), async, getFilesUsed(), getCallBackUrl());
    }
}
