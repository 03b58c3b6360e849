package com.talrifen.util;

/**
 * The runtime library's version.
 */
public class Version {
}
