/*
 * Represents one timetable file with three layers: a definition created at construction, a base
 * built from the definition, and a compiled part built from the base. The base and compiled part
 * are created on demand and released in reverse order. Every load failure, including a missing
 * file or a null result from a create call, is reported as TimetableLoadException. Language
 * abbreviations from the definition map to the indexes that the ILangIndexGetter methods return.
 */
package com.bellenor.tt.transit.android.cg.api;

import com.bellenor.tt.transit.android.cg.base.BaseTtBase;
import com.bellenor.tt.transit.android.cg.base.BaseTtComp;
import com.bellenor.tt.transit.android.cg.base.BaseTtDef;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

class Timetable implements Utility.ILangIndexGetter
{
	public enum TimetablePart { TT_DEF, TT_BASE, TT_COMP };
	/**
	 * Carries no message or cause; callers only learn that some load step failed.
	 */
	public static class TimetableLoadException extends Exception {
		private static final long serialVersionUID = -58376295253881439L;
	}
	
	private final String fileName;
	private final int fileSize;
	private final Map<String, Integer> langAbbrevToIndex;
	
	private BaseTtDef.TtDef ttDef;
	private BaseTtBase.TtBase ttBase;
	private BaseTtComp.TtComp ttComp;
	
	private int loadCount = 0;
	
	
	public Timetable(String fileName) throws TimetableLoadException {
		try {
			this.fileName = fileName;
			this.fileSize = checkFileExists();
			this.ttDef = BaseTtDef.TtDef.create(fileName);
			// A null definition is turned into an exception so that the catch below reports it
			// like any other failure.
			if (ttDef == null) throw new RuntimeException();
		} catch (Exception ex) {
			throw new TimetableLoadException();
		}
		
		langAbbrevToIndex = new HashMap<String, Integer>();
		// If two languages share an abbreviation, the later index wins because put overwrites the
		// earlier entry.
		for (int i = 0; i < ttDef.getLangs().getLength(); i++) {
			langAbbrevToIndex.put(ttDef.getLangs().getAbbrev(i), i);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			dispose();
		} catch (Exception ex) {
		} finally {
			super.finalize();
		}
	}

	public void dispose() {
		unloadTtBase();
		if (ttDef != null) {
			ttDef.dispose();
			ttDef = null;
		}
	}
	
	/**
	 * Does nothing once loaded. The file is checked again, so a file removed after construction
	 * fails here before create is called.
	 */
	public void loadTtBase() throws TimetableLoadException {
		try {
			if (ttBase == null) {
				checkFileExists();
				ttBase = BaseTtBase.TtBase.create(ttDef, fileName);
				if (ttBase == null) throw new RuntimeException();
			}
		} catch (Exception ex) {
			throw new TimetableLoadException();
		}
	}
	
	/**
	 * Builds from ttBase, so loadTtBase must have succeeded first; Group.loadGroupComp keeps that
	 * order.
	 */
	public void loadTtComp() throws TimetableLoadException {
		try {
			if (ttComp == null) {
				checkFileExists();
				ttComp = BaseTtComp.TtComp.create(ttBase, fileName);
				if (ttComp == null) throw new RuntimeException();
			}
		} catch (Exception ex) {
			throw new TimetableLoadException();
		}
	}
	
	/**
	 * The comp is released first since it was built from the base.
	 */
	public void unloadTtBase() {
		unloadTtComp();
		if (ttBase != null) {
			ttBase.dispose();
			ttBase = null;
		}
	}
	
	public void unloadTtComp() {
		if (ttComp != null) {
			ttComp.dispose();
			ttComp = null;
		}
	}
	
	public String getFileName() {
		return fileName;
	}

	public int getFileSize() {
		return fileSize;
	}

	public BaseTtDef.TtDef getTtDef() {
		return ttDef;
	}

	public BaseTtBase.TtBase getTtBase() {
		return ttBase;
	}

	public BaseTtComp.TtComp getTtComp() {
		return ttComp;
	}

	public int getLoadCount() {
		return loadCount;
	}

	public void incLoadCount() {
		loadCount++;
	}

	public void decLoadCount() {
		loadCount--;
	}
	
	/**
	 * An unknown abbreviation falls back to index 0, the first language in the definition.
	 */
	public int getLangIndex(String langAbbrev) {
		return langAbbrevToIndex.containsKey(langAbbrev) ? langAbbrevToIndex.get(langAbbrev) : 0;
	}

	/**
	 * The argument is ignored because a Timetable has only its own language table.
	 */
	@Override
	public int getLangIndex(BaseTtDef.TtDef ttDef, String langAbbrev) {
		return getLangIndex(langAbbrev);
	}
	
	@Override
	public int getLangIndex(BaseTtBase.TtBase ttBase, String langAbbrev) {
		return getLangIndex(langAbbrev);
	}
	
	@Override
	public int getLangIndex(BaseTtComp.TtComp ttComp, String langAbbrev) {
		return getLangIndex(langAbbrev);
	}
	
	/**
	 * Returns the file length in bytes cast to int, or throws FileNotFoundException when the path
	 * does not exist.
	 */
	private int checkFileExists() throws FileNotFoundException {
		File f = new File(fileName);
		if (!f.exists()) throw new FileNotFoundException();
		else return (int)f.length();
	}
}
