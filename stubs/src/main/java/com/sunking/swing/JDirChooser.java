/*
 * Stand-in for the com.sunking.swing folder chooser, which can't be had: a JFileChooser for
 * folders.
 */
package com.sunking.swing;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

public class JDirChooser {

	/**
	 * Opens at dir; the chosen folder, or null when cancelled. newFolder is the original widget's
	 * option and has no effect here, since JFileChooser always offers a new folder.
	 */
	public static File showDialog(Component parent, String title, boolean newFolder, File dir, String approveText) {
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle(title);
		if (chooser.showDialog(parent, approveText) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return chooser.getSelectedFile();
	}
}
