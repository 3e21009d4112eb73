/*
 * Holds a row-by-row copy of a jagged int matrix, so later writes to the caller's arrays leave
 * m_data unchanged.
 */
package com.prirorex.ft_tp_assistant;

public class QueueItem
{
	public int[][] m_data = null;

	public QueueItem(int[][] buf)
	{
		this.m_data = new int[buf.length][];
		for(int i =0;i<buf.length;i++){
			this.m_data[i] = new int[buf[i].length];
			System.arraycopy(buf[i], 0, this.m_data[i], 0, buf[i].length);
		}
	}
}
