/*
 * Finds Excel and file data sources in the project's data source steps. When an upload matches the
 * bare name of a source's file, that source is pointed at the temp copy under the execution
 * folder. Resolved sources leave the list, so the unresolved set shrinks to the sources still
 * waiting. Every Excel or file source is reported until resolved, with no check of whether its
 * path already exists.
 */
package com.welvitro.ready.testserver.resource.files;

import com.eviware.soapui.impl.wsdl.teststeps.WsdlDataSourceTestStep;
import com.eviware.soapui.impl.wsdl.teststeps.datasource.DataSource;
import com.eviware.soapui.impl.wsdl.teststeps.datasource.ExcelDataSource;
import com.eviware.soapui.impl.wsdl.teststeps.datasource.FileDataSource;
import com.eviware.soapui.model.testsuite.TestStep;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataSourceResolver implements FileResolver {
    /**
     * Copy-on-write, so resolveFile can remove matched sources during its own loop without
     * breaking the iteration.
     */
    private final List<DataSource> dataSources;

    public DataSourceResolver(List<TestStep> testSteps) {
        dataSources = collectDataSources(testSteps);
    }

    private List<DataSource> collectDataSources(List<TestStep> testSteps) {

        // Keeps every data source of those steps, including kinds other than Excel and file; both
        // lookup methods skip those kinds.
        List<DataSource> dataSourceList = new CopyOnWriteArrayList<DataSource>();
        for (TestStep testStep : testSteps) {
            if (testStep instanceof WsdlDataSourceTestStep) {
                WsdlDataSourceTestStep dataSourceTestStep = (WsdlDataSourceTestStep) testStep;
                dataSourceList.add(dataSourceTestStep.getDataSource());
            }
        }

        return dataSourceList;
    }

    @Override
    public void resolveFile(String executionID, String fileName, List<File> files) {
        for (DataSource dataSource : dataSources) {
            String tempFilePathName;

            // Excel is tested first, then plain file sources. A source of neither kind, or with a
            // different bare name, reaches continue and stays unresolved.
            if (dataSource instanceof ExcelDataSource
                    && FileAttachments.getFileName(((ExcelDataSource) dataSource).getFileName()).equals(fileName)) {
                ExcelDataSource excelDataSource = (ExcelDataSource) dataSource;

                // For executionID "e1" and "rows.xlsx", the source is set to tmpdir/e1/rows.xlsx.
                tempFilePathName = FileAttachments.createFileName(executionID, fileName);
                excelDataSource.setFileName(tempFilePathName);

            } else if (dataSource instanceof FileDataSource
                    && FileAttachments.getFileName(((FileDataSource) dataSource).getFileName()).equals(fileName)) {
                FileDataSource fileDataSource = (FileDataSource) dataSource;

                tempFilePathName = FileAttachments.createFileName(executionID, fileName);
                fileDataSource.setFileName(tempFilePathName);

            } else {
                continue;
            }

            // Reached only after a match has set tempFilePathName. Once removed, the source is no
            // longer offered to later uploads with the same name.
            dataSources.remove(dataSource);
            files.add(new File(tempFilePathName));
        }
    }

    @Override
    public Set<String> getUnresolvedFileNames() {
        Set<String> result = new HashSet<String>();
        for (DataSource dataSource : dataSources) {
            if (dataSource instanceof ExcelDataSource) {
                ExcelDataSource excelDataSource = (ExcelDataSource) dataSource;
                // Trims the bare name: "data/ rows.csv " gives "rows.csv".
                result.add(FileAttachments.getFileName(excelDataSource.getFileName()).trim());
            } else if (dataSource instanceof FileDataSource) {
                FileDataSource fileDataSource = (FileDataSource) dataSource;
                result.add(FileAttachments.getFileName(fileDataSource.getFileName()).trim());
            }
        }

        return result;
    }
}
