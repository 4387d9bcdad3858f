// Stand-in, recipe library: a recipe step; its "type" property picks the kind.
package com.welvitro.ready.recipe.teststeps;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = HttpTestRequestStepStruct.class, name = "REST Request"),
        @JsonSubTypes.Type(value = DataSourceTestStepStruct.class, name = "DataSource")
})
public abstract class TestStepStruct {
}
