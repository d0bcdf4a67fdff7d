/*
 * Adds a two-value success callback, where Y is also the type of the single-value onSuccess
 * inherited from the parent.
 */
package co.velvovex.klassroom.sdk.klassroom.handler;

public class KRApiDoubleHandler<T,Y> extends KRApiHandler<Y>{
    public void onSuccess(T data1, Y data2) {}
}
