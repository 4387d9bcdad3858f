// Stand-in, recipe library: a recipe that cannot be turned into a project.
package com.welvitro.ready.recipe;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
