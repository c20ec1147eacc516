// Stand-in for Minecraft's formatting (class_124): the colours the mod's messages use.
package net.minecraft;

public enum class_124 {
    /** Green. */
    field_1060,
    /** Red. */
    field_1061,
    /** Yellow. */
    field_1054
}
