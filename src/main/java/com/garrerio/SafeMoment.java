package com.garrerio;

/**
 * A moment that is safe for cleanup, with the reason why.
 */
public record SafeMoment(String reason, boolean noWorld) {
}
