/*
 * Immutable value describing one resource: its name, expected MD5, folder and version, all fixed
 * at construction with no setters.
 */
package com.evtatec.atk.rmc.model;

import com.evtatec.atk.rmc.util.Version;

public class Resource {

	private String name;

	private String md5;

	private String folder;
	
	private Version version;

	public Resource(String name, String md5, String folder, Version version) {
		super();
		this.name = name;
		this.md5 = md5;
		this.folder = folder;
		this.version = version;
	}

	public String getMd5() {
		return md5;
	}

	public String getName() {
		return name;
	}

	public String getFolder() {
		return folder;
	}

	public Version getVersion() {
		return version;
	}

}
