// Stand-in for Minecraft's entity type (class_1299); its id is the one it has in class_7923.field_41177.
package net.minecraft;

public final class class_1299 {
}
