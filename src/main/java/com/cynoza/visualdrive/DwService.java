/*
 * Service subclass with no members of its own; DwApp returns this class from getServiceClass.
 */
package com.cynoza.visualdrive;

public class DwService extends com.talvario.drivewell.app.DwService {
}
