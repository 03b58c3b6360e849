package com.talrifen.deviceAPI;

/**
 * ContactClass Contact Defined.
 */
public class ContactDefined {
}
