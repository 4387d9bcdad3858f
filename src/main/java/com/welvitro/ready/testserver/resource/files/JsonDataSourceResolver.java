/*
 * Resolves data source files referred to by a parsed recipe test case, including sources nested in
 * the step lists of data source steps. A matching upload overwrites the struct's file path with
 * the temp path, so the recipe later run reads the copy. Only sources whose stored path is not a
 * valid file are reported as unresolved. Resolved sources are dropped from the list.
 */
package com.welvitro.ready.testserver.resource.files;

import com.welvitro.ready.recipe.teststeps.DataSourceStruct;
import com.welvitro.ready.recipe.teststeps.DataSourceTestStepStruct;
import com.welvitro.ready.recipe.teststeps.TestCaseStruct;
import com.welvitro.ready.recipe.teststeps.TestStepStruct;
import com.welvitro.ready.testserver.GuiceResourceProvider;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class JsonDataSourceResolver implements FileResolver {
    /**
     * Copy-on-write when built from steps, which lets resolveFile remove entries while iterating.
     * With no steps it is an immutable empty list, and the loops simply do nothing.
     */
    private List<DataSourceStruct> dataSources;

    public JsonDataSourceResolver(TestCaseStruct testCase) {
        dataSources = loadDataSources(testCase);
    }

    @Override
    public void resolveFile(String executionID, String fileName, List<File> files) {
        for (DataSourceStruct dataSource : dataSources) {

            // The temp path is computed for each source before matching, even for sources that do
            // not match.
            String tempFilePathName = FileAttachments.createFileName(executionID, fileName);

            // The plain file slot is checked before the Excel slot; a match rewrites only the slot
            // that matched.
            if (dataSource.file != null && FileAttachments.getFileName(dataSource.file.file).equals(fileName)) {
                dataSource.file.file = tempFilePathName;

            } else if (dataSource.excel != null && FileAttachments.getFileName(dataSource.excel.file).equals(fileName)) {
                dataSource.excel.file = tempFilePathName;
            } else {
                continue;
            }

            // Once removed, the source is no longer rewritten by a later upload with the same
            // name.
            dataSources.remove(dataSource);
            files.add(new File(tempFilePathName));
        }
    }

    @Override
    public Set<String> getUnresolvedFileNames() {
        Set<String> result = new HashSet<String>();
        for (DataSourceStruct dataSource : dataSources) {
            // Example: a source whose excel.file is "in/data.xlsx" and is not a valid path adds
            // "data.xlsx".
            if (dataSource.excel != null && !GuiceResourceProvider.isValidFilePath(dataSource.excel.file)) {
                result.add(FileAttachments.getFileName(dataSource.excel.file));
            } else if (dataSource.file != null && !GuiceResourceProvider.isValidFilePath(dataSource.file.file)) {
                result.add(FileAttachments.getFileName(dataSource.file.file));
            }
        }

        return result;
    }

    private List<DataSourceStruct> loadDataSources(TestCaseStruct testCase) {
        if (testCase.testSteps == null) {
            return Collections.emptyList();
        }

        List<DataSourceStruct> dataSources = new CopyOnWriteArrayList<DataSourceStruct>();
        collectDataSources(testCase.testSteps, dataSources);

        return dataSources;
    }

    /**
     * Recurses into each data source step's own steps, so nested sources are found. A source with
     * neither Excel nor file data is not added, but its child steps are still searched.
     */
    private void collectDataSources(TestStepStruct[] testSteps, List<DataSourceStruct> dataSources) {
        if (testSteps != null) {
            for (TestStepStruct testStep : testSteps) {
                if (testStep instanceof DataSourceTestStepStruct) {
                    DataSourceTestStepStruct dataSourceTestStep = (DataSourceTestStepStruct) testStep;
                    if (dataSourceTestStep.dataSource.excel != null || dataSourceTestStep.dataSource.file != null) {
                        dataSources.add(dataSourceTestStep.dataSource);
                    }
                    collectDataSources(dataSourceTestStep.testSteps, dataSources);
                }
            }
        }
    }
}
