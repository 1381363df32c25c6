/*
 * Minimal reply holder exposing only an integer code.
 */
package com.selravan.kidsys.extra.net;

public class Result {

    public int code;

}
