/*
 * Wraps native pointers as Java objects whose release is explicit and happens at most once, and
 * collects them in a scoped disposer that frees them in reverse order. CppNatObj holds the pointer
 * and an ownership flag, releases any dependant objects first, then calls the subclass's
 * doDispose. CppNatObjImpl sends doDispose to a delegate, and an object without a delegate never
 * frees its pointer. CppDisposer.run and runThrows create a disposer, pass it to a block and
 * dispose it in a finally clause, so pointers registered through add or addP are released even
 * when the block throws.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.task.TaskErrors;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

public class CppNatObjects
{
	public static interface ICppNatObj extends CommonClasses.IDisposable
	{
		public long getPointer();
	}
	
	public static abstract class CppNatObj implements ICppNatObj
	{
		private long pointer = 0;
		private boolean mustDispose = false;
		private ImmutableList<ICppNatObj> dependantObjects;
		
		public CppNatObj(long pointer)
		{
			this(pointer, true);
		}
		
		public CppNatObj(long pointer, boolean mustDispose)
		{
			this.pointer = pointer;
			this.mustDispose = mustDispose;
		}
		
		public CppNatObj(long pointer, boolean mustDispose, ImmutableList<ICppNatObj> dependantObjects)
		{
			this(pointer, mustDispose);
			// Dependants are only released inside dispose when mustDispose is true, so a
			// non-owning object given dependants is rejected.
			if (!mustDispose && dependantObjects != null) throw new RuntimeException();
			this.dependantObjects = dependantObjects;
		}
		
		@Override
		public long getPointer()
		{
			return pointer;
		}
		
		@Override
		public void dispose()
		{
			// A zero pointer or a non-owning object makes this a no-op, and resetting both fields
			// afterwards makes every later call a no-op too.
			if (pointer != 0 && mustDispose)
			{
				// Dependants are released before this object's own native pointer is freed.
				if (dependantObjects != null)
				{
					for (ICppNatObj dependantObject : dependantObjects)
					{
						dependantObject.dispose();
					}
					dependantObjects = null;
				}
				doDispose();
				pointer = 0;
				mustDispose = false;
			}
		}
		
		protected abstract void doDispose();
	}
	
	public static final class CppNatObjImpl extends CppNatObj
	{
		public static CppNatObjImpl createMustDispose(long pointer, ICppExplDisposable doDisposeDelegate)
		{
			return createMustDispose(pointer, doDisposeDelegate, null);
		}
		
		public static CppNatObjImpl createMustDispose(long pointer, ICppExplDisposable doDisposeDelegate, ImmutableList<ICppNatObj> dependantObjects)
		{
			return new CppNatObjImpl(pointer, doDisposeDelegate, dependantObjects);
		}
		
		public static CppNatObjImpl createDontDispose(long pointer)
		{
			return new CppNatObjImpl(pointer, null, null);
		}
				
		
		
		private final ICppExplDisposable doDisposeDelegate;
		
		
		private CppNatObjImpl(long pointer, ICppExplDisposable doDisposeDelegate, ImmutableList<ICppNatObj> dependantObjects)
		{
			// Ownership comes from whether a delegate is present, so createDontDispose's null
			// delegate means doDispose is never reached.
			super(pointer, doDisposeDelegate != null, dependantObjects);
			this.doDisposeDelegate = doDisposeDelegate;
		}

		@Override
		protected void doDispose()
		{
			doDisposeDelegate.dispose(getPointer());
		}
	}
	
	
	public static interface ICppDisposerBlock<TRet>
	{
		public TRet using(CppDisposer disposer);
	}
	
	public static interface ICppDisposerBlockThrows<TRet>
	{
		public TRet using(CppDisposer disposer) throws TaskErrors.TaskException;
	}
	
	
	public static class CppDisposer implements CommonClasses.IDisposable
	{
		private ArrayList<ICppNatObj> cppObjects = new ArrayList<ICppNatObj>();

		
		
		// Disposes objects in reverse order of their addition
		@Override public void dispose()
		{
			// After the first call the list is null, so add and addP must only be used before
			// dispose.
			if (cppObjects != null)
			{
				for (int i = cppObjects.size() - 1; i >= 0; i--) cppObjects.get(i).dispose();
				cppObjects.clear();
				cppObjects = null;
			}
		}
		
		public ICppNatObj add(ICppNatObj cppObject)
		{
			cppObjects.add(cppObject);
			return cppObject;
		}
		
		/**
		 * Returns the raw pointer so a native object can be created, registered and passed to a
		 * native call in one expression, with the disposer now responsible for freeing it.
		 */
		public long addP(ICppNatObj cppObject)
		{
			cppObjects.add(cppObject);
			return cppObject.getPointer();
		}
		
		
		
		public static <TRet> TRet run(ICppDisposerBlock<TRet> block)
		{
			CppDisposer disposer = new CppDisposer();
			// The finally clause frees every registered object whether the block returns or
			// throws.
			try { return block.using(disposer); }
			finally { disposer.dispose(); }
		}
		
		public static <TRet> TRet runThrows(ICppDisposerBlockThrows<TRet> block) throws TaskErrors.TaskException
		{
			CppDisposer disposer = new CppDisposer();
			try { return block.using(disposer); }
			finally { disposer.dispose(); }
		}
	}
	
	
	public static interface ICppExplDisposable
	{
		public void dispose(long pointer);		
	}
}
