// Stand-in for Minecraft's server player (intermediary class_3222): a plain object that a capability attaches to.
package net.minecraft;

public class class_3222 {}
