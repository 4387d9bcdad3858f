// Stand-in, recipe library: the kind of a recipe parser.
package com.welvitro.ready.recipe.parser;

public interface RecipeParser {
}
