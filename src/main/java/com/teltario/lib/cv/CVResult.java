/*
 * Holds the readable error messages, with nested holders for content, codes and keys that declare
 * no members here.
 */
package com.teltario.lib.cv;

public class CVResult {
	public static final class ERROR {
		/**
		 * Index 0 means no error and the array position is the lookup key, so entries must keep
		 * their order; positions 1 and 2 carry the same text.
		 */
		public static final String[] MSG = new String[] {
				"none",
				"socket time out",
				"socket time out",
				"server error status code",
				"download file size incorrect",
				"ssl unverification",
				"io exception",
				"cancle action",
				"file already exist",
				"IAB error",
				"no route to host",
				"unknown host",
				"encrpyto error",
				"file not found",
				"error at the end of a file or stream during an input operation",
				"the problem during serialization objects",
				"No object to download",
				"Connection timed ou",
				"Content unzip error.",
				"Device or resource busy."
		};

		public static final class CONTENT {
			
		}

		public static final class CODE {
			
		}
		
	}

	public static final class KEY {
		
	}
}
