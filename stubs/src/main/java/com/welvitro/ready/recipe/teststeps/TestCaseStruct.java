// Stand-in, recipe library: a recipe, the JSON body of POST /v1/readyapi/executions.
package com.welvitro.ready.recipe.teststeps;

public class TestCaseStruct {
    public TestStepStruct[] testSteps;
    public String clientCertFileName;
    public String clientCertPassword;
}
