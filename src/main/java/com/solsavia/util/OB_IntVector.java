/*
 * Keeps a growable list of ints in an array whose first _elementCount slots hold the contents, and
 * every removal sets the slot it frees back to 0. addElement grows the array through
 * ensureCapacity, and removals shift later elements left to close the gap.
 */
package com.solsavia.util;

public class OB_IntVector {
    public static final int DEFAULT_CAPACITY = 8;
 
    protected int     _elementData[];
    protected int     _elementCount;

    public OB_IntVector() {
        this(OB_IntVector.DEFAULT_CAPACITY);
    }

    public OB_IntVector(int initialCapacity) {
        _elementData = new int[initialCapacity];
    }

    public void ensureCapacity(int minCapacity) {
        int oldCapacity = _elementData.length;

        if (minCapacity > oldCapacity) {
            int oldData[] = _elementData;
            // Doubling alone cannot grow capacity 0, so minCapacity is the floor: capacity 0 asked
            // for 1 becomes 1, and capacity 8 asked for 9 becomes 16.
            int newCapacity = oldCapacity * 2;

            if (newCapacity < minCapacity)
                newCapacity = minCapacity;

            _elementData = new int[newCapacity];
            System.arraycopy(oldData, 0, _elementData, 0, _elementCount);
        }
    }
    public int size() {
        return _elementCount;
    }
    /**
     * Only the array length bounds the index, so callers must keep it below size().
     */
    public int elementAt(int index) {
	return _elementData[index];
    }
    public void setElementAt(int intValue, int index) {
        _elementData[index] = intValue;
    }
    public void addElement(int intValue) {
        ensureCapacity(_elementCount+1);
        _elementData[_elementCount++] = intValue;
    }
    public void removeAllElements() {
	for (int i = 0; i < _elementCount; i++)
            _elementData[i] = 0;
        _elementCount = 0;
    }
    /**
     * Pops and returns the last element; the list must not be empty.
     */
    public int remove() {
	int oldIntValue = _elementData[--_elementCount];
	_elementData[_elementCount] = 0;
        return oldIntValue;
    }
    /**
     * Removes only the first element equal to anInt; a value that is not present leaves the list
     * unchanged.
     */
    public void remove(int anInt) {
	int j;
        for (int i = 0; i < _elementCount; i++) {
            if (anInt == _elementData[i]) {
                _elementCount--;
                for (j = i; j < _elementCount; j++)
                    _elementData[j] = _elementData[j+1];
                _elementData[_elementCount] = 0;
		break;
            }
        }
    }
    /**
     * An index at or past size() is ignored.
     */
    public void removeElementAt(int index) {
	int j;
        if (index < _elementCount) {
            _elementCount--;
            for (j = index; j < _elementCount; j++)
                _elementData[j] = _elementData[j+1];
            _elementData[_elementCount] = 0;
        }
    }
    public int lastElement() {
	return elementAt(_elementCount-1);
    }
    /**
     * Gives e.g. [1, 2, 3], and [] for an empty list.
     */
    public String toString() {
        int     max = _elementCount - 1;
        StringBuffer buffer = new StringBuffer();

        buffer.append("[");
        for (int i = 0; i < _elementCount; i++) {
		buffer.append(_elementData[i]);
            if (i < max)
                buffer.append(", ");
        }
	buffer.append("]");
        return buffer.toString();
    }
	/**
	 * Linear search that returns the first matching index, or -1.
	 */
	public int indexOf(int value) {
	    for (int i=0; i<_elementCount; i++) {
		if (_elementData[i]==value)
			return i;
	    }
		
		return -1;	
	}


}
