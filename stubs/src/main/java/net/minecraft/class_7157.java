// Stand-in for Minecraft's command registry access (class_7157), handed through to command registration.
package net.minecraft;

public class class_7157 {
}
