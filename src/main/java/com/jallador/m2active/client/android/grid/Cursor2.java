package com.jallador.m2active.client.android.grid;

/**
 * Helper for generating grid elements
 */
public class Cursor2
{
	public int start;
	public int position;
	public int end;
	public int last;
	public int count =0;
	public int index=0;
	public boolean visited = false;

	/**
	 * Start-up limit used by reset(); init() can set any other limit.
	 */
	private static int DEFAULT_LIMIT = 4000;

	/**
	 * Reset to start
	 */
	public void reset()
	{
		init(0, DEFAULT_LIMIT);
	}

	/**
	 * Reset to the given start position and limit
	 */
	public void init(int start, int limit)
	{
		this.start = start;
		this.position = start;
		this.end = limit;
		// -1 means the track has no fixed size.
		this.last = -1;
		this.visited = false;
	}
}
