// Stand-in, recipe library: turns a recipe into a project.
package com.welvitro.ready.recipe;

import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.welvitro.ready.recipe.teststeps.TestCaseStruct;

public interface ObjectRecipeParser {
    WsdlProjectPro parse(TestCaseStruct testCase) throws ParseException;
}
