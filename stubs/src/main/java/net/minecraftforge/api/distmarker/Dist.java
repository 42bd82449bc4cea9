/* Part of the stand-in (stubs/) of the loader: the side a game runs on. */
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
