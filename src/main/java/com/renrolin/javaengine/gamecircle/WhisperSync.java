/*
 * An empty class with no fields or methods, so nothing is stored or synced here.
 */
package com.renrolin.javaengine.gamecircle;

public class WhisperSync {

}
