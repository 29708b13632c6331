package com.ixtenix.funnetworks.util;

/** Marks classes whose field names must stay, such as those filled from JSON. */
public interface NonObfuscatable {
}
