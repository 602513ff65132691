/*
 * Starts the map's pulse when PinMoveRunnable's delayed post fires.
 */
package com.talradex.worldmessage.ui;

class PulseStartRunnable implements Runnable
{
	final PinMoveRunnable parent;
	
	PulseStartRunnable(PinMoveRunnable runnable)
	{
		this.parent = runnable;
	}

	@Override
	public void run()
	{
		parent.map.startPulse();
	}
}
