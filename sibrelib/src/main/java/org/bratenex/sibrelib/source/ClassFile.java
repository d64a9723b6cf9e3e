package org.bratenex.sibrelib.source;

/**
 * Container for class bytes. The bytes can be set and get. They are deleted when they are not needed anymore to
 * save memory.
 * 
 */
public class ClassFile {
	
	protected byte[] classBytes = null;
	
	protected byte[] modifiedClassBytes = null;
	
	private String className = null;

	/**
	 * Creates a new file for storing the bytes of some class.
	 * @param className The fully-qualified dotted name of the class (e.g., "java.lang.String").
	 * @param classBytes The bytes of the class.
	 */
	public ClassFile(String className, byte[] classBytes) {
		this.className = className;
		this.classBytes = classBytes;
	}
	
	/**
	 * A class counts as modified as soon as modified bytes are set, even an empty array.
	 */
	public boolean isModified() {
		if ( modifiedClassBytes != null ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setModifiedClassBytes(byte[] classBytes) {
		this.modifiedClassBytes = classBytes;
	}
	
	public String getClassName() {
		return className;
	}

	public byte[] getClassBytes() {
		return classBytes;
	}
	
	public byte[] getModifiedClassBytes() {
		return modifiedClassBytes;
	}
}
