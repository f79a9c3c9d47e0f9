package com.mivorio.dev230101.app279721;

/**
 * Marks the app's services that a screen can hold while bound to them. It has no methods, so
 * implementing it asks nothing of a service.
 */
public interface ServiceInfo {
}
