// Stand-in, recipe library: where a data source step reads, {"file": {"file": PATH}}
// or {"excel": {"file": PATH}}.
package com.welvitro.ready.recipe.teststeps;

public class DataSourceStruct {
    public Source file;
    public Source excel;

    public static class Source {
        public String file;
    }
}
