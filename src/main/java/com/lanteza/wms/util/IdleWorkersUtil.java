package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of IdleWorkerUtil threads; idle clients are spread over the workers.
 */
public class IdleWorkersUtil
{
	private int workerCount = 4;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private int nextWorker = 0;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	/**
	 * A null value marks a client that was registered before start() and is still waiting for a
	 * worker.
	 */
	private Map<IIdleNotify, IdleWorkerUtil> clientWorkers = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();

	/**
	 * Takes effect only at the next start().
	 */
	public synchronized void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public synchronized void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public synchronized void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public void start()
	{
		List<IdleWorkerUtil> created = new ArrayList<IdleWorkerUtil>();
		synchronized(this)
		{
			// Creates at least one worker, even when workerCount is zero or negative.
			for(int i=0;i<Math.max(1, workerCount);i++)
			{
				IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, 0);
				worker.setMinimumWaitTime(minimumWaitTime);
				worker.setDaemon(true);
				workers.add(worker);
				created.add(worker);
				worker.start();
			}
			// Iterates over a copy of the keys because assignWorker writes to the map.
			for(IIdleNotify client : new ArrayList<IIdleNotify>(clientWorkers.keySet()))
			{
				if (clientWorkers.get(client) == null)
					assignWorker(client);
			}
		}
		// Listeners are notified outside the lock, so a listener may call back into this object.
		for(IdleWorkerUtil worker : created)
		{
			for(IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerCreate(worker);
		}
	}

	public void halt()
	{
		List<IdleWorkerUtil> halted = null;
		synchronized(this)
		{
			halted = new ArrayList<IdleWorkerUtil>(workers);
			workers.clear();
			// Clients are forgotten here. After a later start() they must register again.
			clientWorkers.clear();
		}
		for(IdleWorkerUtil worker : halted)
		{
			worker.halt();
			for(IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerDestroy(worker);
		}
	}

	/**
	 * Hand the client to the next worker; a client registered before start() waits for it.
	 */
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		// Registering the same client twice has no effect.
		if (clientWorkers.containsKey(client))
			return;
		if (workers.size() == 0)
			clientWorkers.put(client, null);
		else
			assignWorker(client);
	}

	private final void assignWorker(IIdleNotify client)
	{
		// Round robin: with 4 workers, the fifth client goes to worker 0.
		IdleWorkerUtil worker = workers.get(nextWorker++ % workers.size());
		worker.registerIdleClient(client);
		clientWorkers.put(client, worker);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		IdleWorkerUtil worker = clientWorkers.remove(client);
		if (worker != null)
			worker.unregisterIdleClient(client);
	}

	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	private final List<IIdleWorkerNotify> getListeners()
	{
		synchronized(listeners)
		{
			return new ArrayList<IIdleWorkerNotify>(listeners);
		}
	}
}
