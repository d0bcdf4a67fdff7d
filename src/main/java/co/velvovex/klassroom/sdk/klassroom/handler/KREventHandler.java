/*
 * Declares a public class with no fields or methods, usable only as a type or as a base class.
 */
package co.velvovex.klassroom.sdk.klassroom.handler;

public class KREventHandler{
}
