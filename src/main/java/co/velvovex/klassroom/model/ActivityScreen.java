/*
 * Empty marker interface with no members, so implementing it adds no methods.
 */
package co.velvovex.klassroom.model;

public interface ActivityScreen {
}
