/*
 * Map key for a timer that combines a timer id with a window handle, so the same id under two
 * handles gives two distinct keys.
 */
package com.talrifen.timer;

public class TimerKey {
    private final int hwnd;
    private final String timer_id;
    
	public TimerKey(String id,int hwnd) {
        this.timer_id = id;
        this.hwnd = hwnd;
	}
    
    public String getTimer_id() {
		return timer_id;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + hwnd;
		// A null id adds 0, so with hwnd 5 and a null id the hash is 31 * (31 + 5) = 1116. equals
		// compares the same two fields, which keeps it consistent with this hash.
		result = prime * result	+ ((timer_id == null) ? 0 : timer_id.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TimerKey other = (TimerKey) obj;
		if (hwnd != other.hwnd)
			return false;
		if (timer_id == null) {
			if (other.timer_id != null)
				return false;
		} else if (!timer_id.equals(other.timer_id))
			return false;
		return true;
	}
}
