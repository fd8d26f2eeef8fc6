/*
 * Declares no methods, so implementing it adds no callbacks.
 */
package com.teltario.collage.ad;

public interface FacebookAdListener {

}
