/*
 * Keeps a growable list of Objects in an array whose first _elementCount slots hold the contents.
 * Each removal sets the slot it frees to null, so the array drops its reference to the removed
 * object. addElement grows the array through ensureCapacity, and addElementFromString refills the
 * list from a '|'-separated string.
 */
package com.solsavia.util;

public class OB_Vector {
    public static final int DEFAULT_CAPACITY = 8;
 
    protected Object     _elementData[];
    protected int     _elementCount = 0;

    public OB_Vector() {
        this(OB_Vector.DEFAULT_CAPACITY);
    }

    public OB_Vector(int initialCapacity) {
        _elementData = new Object[initialCapacity];
    }

    /**
     * Doubles the capacity, or uses minCapacity when doubling is smaller, e.g. capacity 0 asked
     * for 1 becomes 1.
     */
    public void ensureCapacity(int minCapacity) {
        int oldCapacity = getCapacity();
        if (minCapacity > oldCapacity) {
            Object oldData[] = _elementData;
            int newCapacity = oldCapacity * 2;

            if (newCapacity < minCapacity)
                newCapacity = minCapacity;

            _elementData = new Object[newCapacity];
            System.arraycopy(oldData, 0, _elementData, 0, _elementCount);
        }
    }
    public int getCapacity() {
	return _elementData.length;
    }
    public int size() {
        return _elementCount;
    }
    /**
     * Only the array length bounds the index, so callers must keep it below size().
     */
    public Object elementAt(int index) {
	return _elementData[index];
    }
    public void setElementAt(Object obj, int index) {
        _elementData[index] = obj;
    }
    public void addElement(Object obj) {
        ensureCapacity(_elementCount+1);
        _elementData[_elementCount++] = obj;
    }
    public void removeAllElements() {
	for (int i = 0; i < _elementCount; i++)
            _elementData[i] = null;
        _elementCount = 0;
    }
    /**
     * Pops and returns the last element; the list must not be empty.
     */
    public Object remove() {
	Object oldValue = _elementData[--_elementCount];

	_elementData[_elementCount] = null;
        return oldValue;
    }
    /**
     * Compares by identity (==), not equals, so an equal but distinct object stays in the list;
     * only the first match is removed.
     */
    public void remove(Object anObject) {
        for (int i = 0; i < _elementCount; i++) {
            if (anObject == _elementData[i]) {
                _elementCount--;
                for (int j = i; j < _elementCount; j++)
                    _elementData[j] = _elementData[j+1];
                _elementData[_elementCount] = null;
		break;
            }
        }
    }
    /**
     * An index at or past size() is ignored.
     */
    public void removeElementAt(int index) {
        if (index < _elementCount) {
            _elementCount--;
            for (int j = index; j < _elementCount; j++)
                _elementData[j] = _elementData[j+1];
            _elementData[_elementCount] = null;
        }
    }
    public Object lastElement() {
	return elementAt(_elementCount-1);
    }
    /**
     * Clears the list, adds each piece between '|' separators (empty ones included) and returns
     * the piece count. "a||b" gives "a", "", "b" and 3, "" gives one empty piece and 1, and null
     * leaves the list untouched and returns 0.
     */
    public int addElementFromString(String p_string) {
	int pos		= 0;
	int newPos	= 0;
	int ct		= 0;

	if (p_string != null) {
	    removeAllElements();
	    // newPos starts at 0, so the loop runs once more after the last separator to add the final
	    // piece.
	    while (newPos != -1) {
		newPos = p_string.indexOf('|', pos);
		if (newPos == -1)
		    addElement(p_string.substring(pos, p_string.length()));
		else
		    addElement(p_string.substring(pos, newPos));
		pos = newPos + 1;
		ct++;
            }
	}		
	return ct;
    }
    public String toString() {
        int     max = _elementCount - 1;
        StringBuffer buffer = new StringBuffer();

        buffer.append("[");
        for (int i = 0; i < _elementCount; i++) {
            // Null entries print as null rather than throwing on toString().
            if (_elementData[i] == null)
                buffer.append("null");
            else
                buffer.append(_elementData[i].toString());
            if (i < max)
                buffer.append(", ");
        }
	buffer.append("]");
        return buffer.toString();
    }
}
