/*
 * Traces class and resource loading. Each overridden method writes a debug line through SLog.d,
 * then returns whatever ClassLoader's own implementation returns, so results match a plain loader.
 * The no-argument super constructor makes the system class loader the parent, and lookups follow
 * ClassLoader's parent-first delegation.
 */
package com.zaldedor.cas.log.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

class SLogClassLoader extends ClassLoader {
	public SLogClassLoader() {
		// By this point the implicit super constructor has already set the parent, so getParent
		// reports the system class loader.
		SLog.d("ClassLoader old parent: " + getParent());
	}

	@Override
	public Class<?> loadClass(String className) throws ClassNotFoundException {
		SLog.d("ClassLoader: loadClass: " + className);
		// ClassLoader.loadClass(String) calls loadClass(String, boolean), which is also overridden
		// below, so one lookup through this method writes two loadClass lines.
		return super.loadClass(className);
	}

	@Override
	public void clearAssertionStatus() {
		SLog.d("ClassLoader: clearAssertionStatus");
		super.clearAssertionStatus();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		SLog.d("ClassLoader: clone");
		return super.clone();
	}

	@Override
	protected Package definePackage(String name, String specTitle,
			String specVersion, String specVendor, String implTitle,
			String implVersion, String implVendor, URL sealBase)
					throws IllegalArgumentException {
		SLog.d("ClassLoader: definePackage: " + name);
		return super.definePackage(name, specTitle, specVersion, specVendor,
				implTitle, implVersion, implVendor, sealBase);
	}

	@Override
	protected void finalize() throws Throwable {
		SLog.d("ClassLoader: finalize");
		super.finalize();
	}

	@Override
	public boolean equals(Object o) {
		SLog.d("ClassLoader: equals: " + o);
		return super.equals(o);
	}

	@Override
	protected Class<?> findClass(String className) throws ClassNotFoundException {
		SLog.d("ClassLoader: findClass: " + className);
		// ClassLoader's own findClass always throws ClassNotFoundException, so classes are found
		// only through the parent chain.
		return super.findClass(className);
	}

	@Override
	protected String findLibrary(String libName) {
		SLog.d("ClassLoader: findLibrary: " + libName);
		// The base method returns null, which leaves native library lookup to the runtime's
		// default search.
		return super.findLibrary(libName);
	}

	@Override
	protected Enumeration<URL> findResources(String resName) throws IOException {
		SLog.d("ClassLoader: findResources: " + resName);
		return super.findResources(resName);
	}

	@Override
	protected URL findResource(String resName) {
		SLog.d("ClassLoader: findResource: " + resName);
		// The base method returns null, so resources resolve only through the parent chain reached
		// from getResource.
		return super.findResource(resName);
	}

	@Override
	protected Package getPackage(String name) {
		SLog.d("ClassLoader: getPackage: " + name);
		return super.getPackage(name);
	}

	@Override
	protected Package[] getPackages() {
		SLog.d("ClassLoader: getPackages");
		return super.getPackages();
	}

	@Override
	public URL getResource(String resName) {
		// This line is logged under the label "resName" rather than the method name, so search the
		// log for that text.
		SLog.d("ClassLoader: resName: " + resName);
		return super.getResource(resName);
	}

	@Override
	public InputStream getResourceAsStream(String resName) {
		SLog.d("ClassLoader: getResourceAsStream: " + resName);
		return super.getResourceAsStream(resName);
	}

	@Override
	public Enumeration<URL> getResources(String resName) throws IOException {
		SLog.d("ClassLoader: getResources: " + resName);
		return super.getResources(resName);
	}

	@Override
	protected Class<?> loadClass(String className, boolean resolve)
			throws ClassNotFoundException {
		SLog.d("ClassLoader: loadClass: " + className);
		// Parent-first delegation happens inside this super call, and findClass above is reached
		// only when the parent chain fails.
		return super.loadClass(className, resolve);
	}

	@Override
	public void setClassAssertionStatus(String cname, boolean enable) {
		SLog.d("ClassLoader: setClassAssertionStatus: " + cname);
		super.setClassAssertionStatus(cname, enable);
	}

	@Override
	public void setDefaultAssertionStatus(boolean enable) {
		SLog.d("ClassLoader: setDefaultAssertionStatus: " + enable);
		super.setDefaultAssertionStatus(enable);
	}

	@Override
	public void setPackageAssertionStatus(String pname, boolean enable) {
		SLog.d("ClassLoader: setPackageAssertionStatus: " + pname);
		super.setPackageAssertionStatus(pname, enable);
	}
}
