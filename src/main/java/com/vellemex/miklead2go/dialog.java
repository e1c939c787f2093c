/*
 * Declares an empty public class with no members.
 */
package com.vellemex.miklead2go;

public class dialog {}
