/*
 * Answers every overwrite prompt raised during a zip import with ALL, so existing workspace files
 * are replaced without asking.
 */
package com.ibm.gallery.common.wizards;

import org.eclipse.ui.dialogs.IOverwriteQuery;

class FileImportOverwriteQuery implements IOverwriteQuery {
		
		final FileZipImportRunnable owner;
		
		FileImportOverwriteQuery(FileZipImportRunnable runnable) {
				owner = runnable;
		}
		
		// Always overwrite every existing resource
		public String queryOverwrite(String pathString) {
				return ALL;
		}
}
