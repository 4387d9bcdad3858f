// Stand-in, recipe library: a data source step ("type": "DataSource") and the
// steps that follow it.
package com.welvitro.ready.recipe.teststeps;

public class DataSourceTestStepStruct extends TestStepStruct {
    public DataSourceStruct dataSource;
    public TestStepStruct[] testSteps;
}
