/*
 * Parses a dotted version string into major, minor and revision numbers and compares two versions
 * part by part. A string that does not split into two or three parts gives a null version, whose
 * three parts are all null. Null versions equal each other but are never newer than anything. The
 * raw string is kept unchanged for toString.
 */
package com.lorlemex.service;

import java.util.StringTokenizer;

public class MintMobileProtocolVersion {
	private String _rawVersion;
	
	private Integer _major;
	private Integer _minor;
	private Integer _revision;
	
	public MintMobileProtocolVersion(String rawVersion) {
		_rawVersion = rawVersion;
		StringTokenizer tokenizer = new StringTokenizer(_rawVersion, ".");
		if (tokenizer.countTokens() == 3) {
			_major = new Integer(tokenizer.nextToken());
			_minor = new Integer(tokenizer.nextToken());
			_revision = new Integer(tokenizer.nextToken());
		} else if (tokenizer.countTokens() == 2) {
			_major = new Integer(tokenizer.nextToken());
			_minor = new Integer(tokenizer.nextToken());
			_revision = 0;
		} else {
			_major = null;
			_minor = null;
			_revision = null;
		}
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (!(other instanceof MintMobileProtocolVersion)) {
			return false;
		}
		MintMobileProtocolVersion otherVersion = (MintMobileProtocolVersion)other;
		if (isNull() && otherVersion.isNull()) {
			return true;
		}
		if (!isNull() && !otherVersion.isNull() &&
				_major.equals(otherVersion._major) &&
				_minor.equals(otherVersion._minor) &&
				_revision.equals(otherVersion._revision)) {
			return true;
		}
		return false;
	}
	
	public boolean isNewer(MintMobileProtocolVersion otherVersion) {
		if (isNull() || otherVersion.isNull()) {
			return false;
		}
		
		// Major decides first, then minor, then revision. For example, 2.0.0 is newer than 1.9.9
		// after the major check alone, and equal versions fall through to false.
		if (_major.compareTo(otherVersion._major) < 0) return false;
		if (_major.compareTo(otherVersion._major) > 0) return true;

		if (_minor.compareTo(otherVersion._minor) < 0) return false;
		if (_minor.compareTo(otherVersion._minor) > 0) return true;
		
		if (_revision.compareTo(otherVersion._revision) < 0) return false;
		if (_revision.compareTo(otherVersion._revision) > 0) return true;
		
		return false;
	}
	
	public boolean isNewerOrEqual(MintMobileProtocolVersion otherVersion) {
		return (equals(otherVersion) || isNewer(otherVersion));
	}
	
	public boolean isNull() {
		return (this._major == null && this._minor == null && this._revision == null);
	}
	
	@Override
	public String toString() {
		return _rawVersion;
	}
}
