/*
 * Manages native objects reached through int pointers. CppObject frees its object through the
 * subclass's doDispose and then zeroes the pointer. CppDisposer gathers objects so that one clear
 * call disposes them all. Both classes also dispose from finalize, swallowing exceptions but still
 * calling super.finalize.
 */
package com.bellenor.tt.transit.android.cg.base;

import java.util.ArrayList;
import java.util.List;

public class Utility {
	static class CppDisposer {
		private List<CppObject> cppObjects = new ArrayList<>();
		
		CppObject add(CppObject cppObject) {
			cppObjects.add(cppObject);
			return cppObject;
		}
		
		int addP(CppObject cppObject) {
			cppObjects.add(cppObject);
			return cppObject.getPointer();
		}
		
		void clear() {
			// Disposes in insertion order and then empties the list, so a second clear does
			// nothing; an exception stops the loop and leaves the list intact.
			for (int i = 0; i < cppObjects.size(); i++)
				cppObjects.get(i).dispose();
			
			cppObjects.clear();
		}

		@Override
		protected void finalize() throws Throwable {
			try {
				clear();
			} catch (Exception e) {
				return;
			} finally {
				super.finalize();
			}
		}
	}

	public static abstract class CppObject {
		boolean mustDispose = true;
		private int pointer;
		
		CppObject(int pointer) {
			this.pointer = pointer;
		}
		
		CppObject(int pointer, boolean mustDispose) {
			this.pointer = pointer;
			this.mustDispose = mustDispose;
		}

		int getPointer() {
			return pointer;
		}

		public void dispose() {
			// A zero pointer or a false mustDispose makes this a no-op, and the reset below relies
			// on that so repeat calls do nothing.
			if (pointer != 0 && mustDispose) {
				doDispose();
				pointer = 0;
				mustDispose = false;
			}
		}
		
		protected abstract void doDispose();
		
		@Override
		protected void finalize() throws Throwable {
			try {
				dispose();
			} catch (Exception e) {
				return;
			} finally {
				super.finalize();
			}
		}
	}
	
	public interface FjJourneySectionPlace { }
}
