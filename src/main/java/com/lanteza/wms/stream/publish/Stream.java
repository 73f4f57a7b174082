/*
 * Publishes one named stream by playing a playlist of items in turn on a single worker thread.
 * play, addToPlaylist and the XML loader fill the playlist, and the first of them to add an item
 * creates and starts the thread that runs run(). run picks the item to start and has startItem
 * build a publishing provider for it. It then calls the provider's play until it returns false and
 * advances by index, wrapping to item 0 when repeat is set. The playlist, current and next item,
 * provider and publisher are all guarded by lock. The navigation methods only set nextItem, which
 * the worker takes up on its next pass, and listener callbacks run outside the lock.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream implements Runnable
{
	/**
	 * When true, startItem writes an info log line for each item it starts.
	 */
	private boolean switchLog = true;
	
	private Publisher publisher = null;
	/**
	 * Provider of the item now playing; startItem replaces it and closes the old one, and run
	 * closes the last one on exit.
	 */
	private IPublishingProvider currentProvider = null;
	private String streamName = null;
	/**
	 * Set by close, closeAndWait or an interrupt; the worker leaves its loop on seeing it, and
	 * most mutators return early once it is set.
	 */
	private boolean closed = false;
	private Thread thread = null;
	/**
	 * True from thread creation until run has finished its cleanup; closeAndWait polls it.
	 */
	private boolean threadActive = false;
	
	/**
	 * Each item's index equals its position in the list; the add and remove methods renumber after
	 * every change. Set to null by run on exit.
	 */
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private PlaylistItem currentItem = null;
	/**
	 * Item requested by play(int), next or previous; the worker takes it at the top of its loop
	 * and clears it.
	 */
	private PlaylistItem nextItem = null;
	private boolean repeat = true;
	/**
	 * Milliseconds the worker sleeps between play calls and while idle; initialize overrides it
	 * from stream properties.
	 */
	private int pollingInterval = 75;
	
	private Object lock = new Object();
	
	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
	
	/**
	 * Lets item 0 start even when repeat is off; cleared after the worker's first start and set
	 * again by play with clear.
	 */
	private boolean startPending = true; 
	
	private boolean sendOnMetadata = false;
	/**
	 * When false, item start and length are seconds and are multiplied by 1000 before reaching a
	 * provider.
	 */
	private boolean timesInMilliseconds = false;
	
	/**
	 * Passed only to live providers, which startItem builds for items with start <= -2.
	 */
	private long startOnPreviousBufferTime = 4100L;
	private boolean startOnPreviousKeyFrame = false;
	
	/**
	 * Added to the publisher's max timecode before it is given to the next item's provider.
	 */
	private int timeOffsetBetweenItems = 0;

	public static Stream createInstance(IVHost vhost, String applicationName, String streamName)
	{
		// Delegates to the four-argument overload with a fixed application instance name.
		return createInstance(vhost, applicationName, FileChunk.concat(68 - 3, ""), streamName);
	}

	/**
	 * Returns null when Publisher.createInstance returns null; otherwise the stream is already
	 * publishing its name, but no worker runs until an item is added.
	 */
	public static Stream createInstance(IVHost vhost, String applicationName, String applicationInstanceName, String streamName)
	{
		Stream stream = null;
		
		Publisher streamPublisher = Publisher.createInstance(vhost, applicationName, applicationInstanceName);
		if (streamPublisher!=null)
		{
			stream = new Stream();
			stream.initialize(streamPublisher, streamName);
		}
		
		return stream;
	}
	
	public Object getLock()
	{
		// Holding this monitor blocks every state change made by the worker and by the public
		// methods.
		return lock;
	}
	
	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
	{
		Stream stream = null;
		
		Publisher streamPublisher = Publisher.createInstance(appInstance);
		if (streamPublisher!=null)
		{
			stream = new Stream();
			stream.initialize(streamPublisher, streamName);
		}
		
		return stream;
	}

	private final void initialize(Publisher streamPublisher, String streamName)
	{
		// The current value, 75 unless changed, is passed as the fallback for the property read.
		// This must run before any worker starts, since run reads publisher.
		pollingInterval = streamPublisher.getAppInstance().getStreamProperties().getPropertyInt(FileChunk.concat(116 - 55, ""), pollingInterval);
		this.streamName = streamName;
		this.publisher = streamPublisher;
		this.publisher.publish(this.streamName);
	}
	
	/**
	 * Each pass decides under lock what to start. A pending nextItem wins; otherwise, with nothing
	 * current, item 0 starts if the playlist is non-empty and this is the first start or repeat is
	 * on. Stop notification and startItem run outside the lock. A provider play result of true
	 * means the item goes on, and the loop sleeps and calls it again.
	 */
	public void run()
	{
		try
		{
			while(true)
			{
				PlaylistItem oldItemStarted = null;
				PlaylistItem nextItemToStart = null;
				boolean playItem = false;
				
				synchronized (lock)
				{
					// Stays true when an item is already current, so its provider keeps being
					// played.
					playItem = true;
					
					if (nextItem!=null)
					{
						nextItemToStart = nextItem;
						oldItemStarted = currentItem;
						currentItem = nextItemToStart;
						nextItem = null;
					}
					else if (currentItem==null)
					{
						if (playlist.size()>0 && (startPending || repeat))
						{
							nextItemToStart = playlist.get(0);
							oldItemStarted = currentItem;
							currentItem = nextItemToStart;
						}
						else
							playItem = false;
					}
				}
				
				// The replaced item is reported stopped before closed is checked, so listeners see
				// the stop even during shutdown.
				if (oldItemStarted!=null)
					notifyItemStop(oldItemStarted);
				
				if (closed)
				{
					break;
				}

				// Nothing to play: wait and look again, so new items or a nextItem are picked up
				// on a later pass.
				if (!playItem)
				{
					Thread.sleep(pollingInterval);
					continue;
				}

				if (nextItemToStart!=null)
					startItem(nextItemToStart);
				
				// With repeat off, a finished playlist now stays idle instead of restarting at
				// item 0.
				startPending = false;
				
				IPublishingProvider current = null;
				Publisher renderingTarget = null;
				
				// The provider and publisher are copied under the lock so play runs without
				// holding it, letting navigation calls set nextItem meanwhile.
				synchronized(lock)
				{
					if (closed)
					{
						break;
					}
					current = currentProvider;
					renderingTarget = publisher;
				}
				
				// No provider, for example when startItem found no publisher; wait rather than
				// spin.
				if (renderingTarget==null || current==null)
				{
					Thread.sleep(pollingInterval);
					continue;
				}

				// A false result ends the item. Example with three items and current index 2:
				// nextIndex 3 >= 3, so item 0 starts when repeat is on. Otherwise currentItem
				// becomes null, the stopped item is reported, and later passes idle.
				if (!current.play(renderingTarget))
				{
					nextItemToStart = null;
					oldItemStarted = null;
					
					synchronized(lock)
					{
						if (currentItem!=null)
						{
							int nextIndex = currentItem.getIndex()+1;
							if (nextIndex>=playlist.size())
							{
								if (playlist.size()>0 && repeat)
								{
									nextItemToStart = playlist.get(0);
									oldItemStarted = currentItem;
									currentItem = nextItemToStart;
								}
								else
								{
									oldItemStarted = currentItem;
									currentItem = null;
								}
							}
							else
							{
								nextItemToStart = playlist.get(nextIndex);
								oldItemStarted = currentItem;
								currentItem = nextItemToStart;
							}
						}
					}
					
					if (oldItemStarted!=null)
						notifyItemStop(oldItemStarted);
					
					if (nextItemToStart!=null)
						startItem(nextItemToStart);
				}
				else
					Thread.sleep(pollingInterval);
			}
		}
		catch (InterruptedException iex)
		{
			// Interruption ends the loop the same way close does.
			closed = true;
		}
		
		// Cleanup detaches the provider and publisher under the lock and clears threadActive so
		// closeAndWait can return. Both are closed outside the lock; the publisher is given a null
		// name before close, the reverse of the publish call in initialize.
		IPublishingProvider current = null;
		Publisher renderingTarget = null;
		synchronized(lock)
		{
			current = currentProvider;
			renderingTarget = publisher;
			playlist.clear();
			currentProvider = null;
			publisher = null;
			playlist = null;
			threadActive = false;
		}
		
		if (current != null)
			current.close();
		
		if (renderingTarget != null)
		{
			renderingTarget.publish(null);
			renderingTarget.close();
		}
	}
	
	public List<PlaylistItem> getPlaylist()
	{
		// A snapshot copy: later playlist changes do not show in it, though the item objects are
		// shared.
		List<PlaylistItem> _playlist = new ArrayList<PlaylistItem>();

		synchronized (lock)
		{
			_playlist.addAll(playlist);
		}
		
		return _playlist;
	}
	
	public PlaylistItem getCurrentItem()
	{
		synchronized (lock)
		{
			return currentItem;
		}
	}

	/**
	 * Appends an item and returns false only when closed. With clear, the old list is dropped and
	 * its current item is reported stopped, so the worker starts the new item at index 0 and
	 * startItem closes the old provider.
	 */
	public boolean play(String fileName, int start, int length, boolean clear)
	{
		PlaylistItem oldItem = null;
		boolean newThread = false;
		synchronized (lock)
		{
			if (closed)
				return false;
			
			if (clear)
			{
				playlist.clear();
				oldItem = currentItem;
				currentItem = null;
				startPending = true;	// force at least one item to start
			}
			
			int index = playlist.size();
			playlist.add(new PlaylistItem(fileName, start, length, index));
			
			// The thread is created at most once, since thread is never reset to null, and it is
			// started only after the lock is released.
			if (thread==null)
			{
				thread = new Thread(this);
				threadActive = true;
				newThread = true;
			}
		}
		
		if (oldItem!=null)
			notifyItemStop(oldItem);
		
		if (newThread)
			thread.start();
		
		return true;
	}

	/**
	 * Clamps index to 0..size before inserting; for example, size 2 and index 5 inserts at 2.
	 * Later items are renumbered, so run still advances from the current item's new position.
	 */
	public boolean addToPlaylist(int index, String fileName, int start, int length)
	{
		boolean newThread = false;
		synchronized (lock)
		{
			if (closed)
				return false;
			
			if (index<0)
				index = 0;
			else if (index > playlist.size())
				index = playlist.size();
			
			playlist.add(index, new PlaylistItem(fileName, start, length, index));
			
			int size = playlist.size();
			for(int i=index;i<size;i++)
			{
				PlaylistItem item = playlist.get(i);
				item.setIndex(i);
			}
			
			if (thread==null)
			{
				thread = new Thread(this);
				threadActive = true;
				newThread = true;
			}
		}
		
	
		if (newThread)
			thread.start();
		
		return true;
	}
	
	/**
	 * Inserts right after the first item whose name equals afterItem and returns false when no
	 * name matches.
	 */
	public boolean addToPlaylist(String afterItem, String fileName, int start, int length)
	{
		boolean newThread = false;
		boolean added = false;
		synchronized (lock)
		{
			int size = playlist.size();
			int i=0;
			while (i<size && !playlist.get(i).getName().equals(afterItem))
				i++;
			
			if (i<size)
			{
				i++;
				playlist.add(i, new PlaylistItem(fileName, start, length, i));
				added = true;
				
				for(int j=i;j<playlist.size();j++)
				{
					PlaylistItem item = playlist.get(j);
					item.setIndex(j);
				}
				
				if (thread==null)
				{
					thread = new Thread(this);
					threadActive = true;
					newThread = true;
				}
			}
		}
		
	
		if (newThread)
			thread.start();
		
		return added;
	}
	
	/**
	 * Refuses to remove the current or the pending next item and logs a warning instead; an index
	 * past the end also only logs. Items after a removal are renumbered.
	 */
	public boolean removeFromPlaylist(int index)
	{
		boolean removed = false;
		synchronized (lock)
		{
			int _currentIndex = currentItem==null ? -1 : currentItem.getIndex();
			int _nextIndex = nextItem==null ? -1 : nextItem.getIndex();
			if (index < playlist.size())
			{
				PlaylistItem item = playlist.get(index);
				if (index == _currentIndex || index == _nextIndex)
				{
					WMSLoggerFactory.getLogger(Stream.class).warn(Base64.subSequence("", 36 - 30)+index + FileChunk.concat(499 / 111, "")+item.getName());
				}
				else
				{
					playlist.remove(index);
					removed = true;
				}
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.subSequence("", 43 * 49)+index + FileChunk.concat(720 / 206, "")+playlist.size());
			
			if (removed)
			{
				// adjust indexes
				for(int i=index;i<playlist.size();i++)
				{
					PlaylistItem item = playlist.get(i);
					item.setIndex(i);
				}
			}
		}
		
		return removed;
	}
	
	/**
	 * Removes every item with that name except those at the current or next index, then renumbers
	 * the whole list; logs a warning when nothing was removed.
	 */
	public boolean removeFromPlaylist(String fileName)
	{
		boolean removed = false;

		synchronized (lock)
		{
			int _currentIndex = currentItem==null ? -1 : currentItem.getIndex();
			int _nextIndex = nextItem==null ? -1 : nextItem.getIndex();
			List<PlaylistItem> remItems = new ArrayList<PlaylistItem>();
			for(PlaylistItem item : playlist)
			{
				if (item.getName().equals(fileName))
				{
					int index = item.getIndex();
					
					if (index == _currentIndex || index == _nextIndex)
					{
						WMSLoggerFactory.getLogger(Stream.class).warn(FileChunk.concat(39 * 11, "")+index + Base64.subSequence("", 17 * 27)+item.getName());
					}
					else
					{
						remItems.add(item);
						removed = true;
					}
				}
			}
			
			if (removed)
			{
				playlist.removeAll(remItems);
				
				// adjust indexes
				for(int i=0;i<playlist.size();i++)
				{
					PlaylistItem item = playlist.get(i);
					item.setIndex(i);
				}
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.subSequence("", -19 - -29)+fileName);
		}
		
		return removed;
	}
	
	/**
	 * Loads a playlist from an XML file. A root attribute sets repeat only when it matches one of
	 * two values, ignoring case. Each element of one tag becomes an item, with start 0 and length
	 * -1 when their attributes are empty. Returns false when no such element exists, the file
	 * fails to parse, a number is malformed or the stream is closed; items added before a failure
	 * stay.
	 */
	public boolean play(String xmlFile)
	{
		try
		{
			File file = new File(xmlFile);
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs from the playlist file
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(file);
			
			doc.getDocumentElement().normalize();

			String repeatStr = doc.getDocumentElement().getAttribute(FileChunk.concat(91 - 60, ""));
			if (repeatStr.length()>0)
			{
				synchronized(lock)
				{
					if (repeatStr.equalsIgnoreCase(Base64.subSequence("", 143 / 46)))
						repeat = true;
					else if (repeatStr.equalsIgnoreCase(Base64.subSequence("", 55 * 61)))
						repeat = false;
				}
			}

			NodeList nList = doc.getElementsByTagName(FileChunk.concat(118 + 44, "")); 
			
			if (nList.getLength()==0)
				return false;
			
			for(int i=0;i<nList.getLength();i++)
			{
				Node nNode = nList.item(i);
				
				if (nNode.getNodeType() == Node.ELEMENT_NODE)
				{
			        Element eElement = (Element) nNode;

			        String name = eElement.getAttribute(FileChunk.concat(61 * 31, ""));
			        String startStr = eElement.getAttribute(Base64.subSequence("", 101 - 54));
					String lengthStr = eElement.getAttribute(Base64.subSequence("", 24 + 30));
					
					// i==0 passes clear, so the first element replaces any existing playlist and
					// later ones append.
					if (!play(name, startStr.length()>0 ? Integer.parseInt(startStr) : 0, lengthStr.length()>0 ? Integer.parseInt(lengthStr) : -1, i==0))
						return false;
				}
			}
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
	
	public void close()
	{
		// Only sets the flag; the worker sees it at its next check, after at most one play call
		// and one sleep.
		synchronized (lock)
		{
			closed = true;
		}
	}
	
	/**
	 * Waits up to 3000 ms for the worker to finish its cleanup, checking every millisecond;
	 * returns at once when no worker is running.
	 */
	public void closeAndWait()
	{
		boolean _threadActive = false;
		synchronized (lock)
		{
			closed = true;
			_threadActive = threadActive;
		}
		
		long startTime = System.currentTimeMillis();
		
		if (_threadActive)
		{
			while(true)
			{
				synchronized (lock)
				{
					_threadActive = threadActive;
				}
				
				long timeToShutdown = System.currentTimeMillis() - startTime;
				if (timeToShutdown > 3000)
					break;
				if (!_threadActive)
					break;
				
				try
				{
					// wait briefly for the worker thread to finish
					Thread.currentThread().sleep(1);
				}
				catch (Exception e)
				{
					// Do nothing.
				}
			}
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return streamName;
		}
	}
	
	public boolean getRepeat()
	{
		synchronized (lock)
		{
			return repeat;
		}
	}
	
	public void setRepeat(boolean repeat)
	{
		synchronized (lock)
		{
			this.repeat = repeat;
		}
	}
	
	/**
	 * Wraps index by the playlist size; for example, size 4 and index 6 selects item 2. A negative
	 * index stays negative after % and is ignored.
	 */
	public void play(int index)
	{
		synchronized (lock)
		{
			if (closed)
				return;
			
			if (playlist.size()>0)
				index = index % playlist.size();
			if (index>=0 && index<playlist.size())
				nextItem = playlist.get(index);
		}
	}
	
	/**
	 * Moves count items past the current one, wrapping; for example, size 3, current 2 and count 2
	 * gives 4 % 3 = 1. With no current item it selects item 0.
	 */
	public void next(int count)
	{
		synchronized (lock)
		{
			if (closed)
				return;
			
			int index = 0;
			if (currentItem != null)
			{
				index = currentItem.getIndex()+count;
				index = index % playlist.size();
			}
			
			if (index>=0 && index<playlist.size())
				nextItem = playlist.get(index);
		}
	}

	public void next()
	{
		synchronized (lock)
		{
			if (closed)
				return;
			
			int index = 0;
			if (currentItem != null)
			{
				index = currentItem.getIndex()+1;
				index = index % playlist.size();
			}
			
			if (index>=0 && index<playlist.size())
				nextItem = playlist.get(index);
		}
	}
	
	/**
	 * Steps back one, going from item 0 to the last item; with no current item it selects the last
	 * item.
	 */
	public void previous()
	{
		synchronized (lock)
		{
			if (closed)
				return;
			
			int index = 0;
			if (currentItem != null)
			{
				index = currentItem.getIndex()-1;
				if (index<0)
					index = playlist.size()-1;
			}
			else
				index = playlist.size()-1;
			
			if (index>=0 && index<playlist.size())
				nextItem = playlist.get(index);
		}
	}
	
	/**
	 * Any result below 0 selects the last item rather than wrapping by count; for example, size 5,
	 * current 1 and count 3 gives -2, which selects item 4.
	 */
	public void previous(int count)
	{
		synchronized (lock)
		{
			if (closed)
				return;
			
			int index = 0;
			if (currentItem != null)
			{
				index = currentItem.getIndex()-count;
				if (index<0)
					index = playlist.size()-1;
			}
			else
				index = playlist.size()-1;
			
			if (index>=0 && index<playlist.size())
				nextItem = playlist.get(index);
		}
	}
	
	/**
	 * Picks a provider by start: <= -2 builds a live provider, -1 a media reader from its
	 * beginning, and >= 0 a media reader that seeks when start > 0. With times in seconds, start
	 * 30 and length 10 give seek(30000) and duration 10000. The new provider is swapped in under
	 * the lock, the old one is closed outside it, and the start is reported even when no provider
	 * was built.
	 */
	private final void startItem(PlaylistItem nextItem)
	{
		long startTime = System.currentTimeMillis();
		
		IPublishingProvider newProvider = null;
		Publisher publisherLoc = null;
		
		synchronized(lock)
		{
			publisherLoc = publisher;
		}

		if (publisherLoc!=null && nextItem!=null)
		{
			// This prefixed name is used only in the log lines below.
			String streamName = publisherLoc.getAppInstance().getContextStr()+""+this.streamName;
			String fileName = nextItem.getName();
			int start = nextItem.getStart();
			int length = nextItem.getLength();
			int index = nextItem.getIndex();
			
			long maxTimecode = publisherLoc.getMaxTimecode();
			// Applied only when the timecode is positive, so a non-positive value reaches the
			// provider unchanged.
			if (maxTimecode > 0)
				maxTimecode = maxTimecode+timeOffsetBetweenItems;

			if (start<=-2)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.concat(61 - 4, "")+streamName+ Base64.subSequence("", 388 / 102)+index+Base64.subSequence("", 43 * 55)+fileName + FileChunk.concat(-64 - 57, "") + start + Base64.subSequence("", 9 * 57) + length);
		        
				PublishingProviderLive providerLive = new PublishingProviderLive(publisherLoc, maxTimecode, nextItem.getName());
				providerLive.setStartOnPreviousBufferTime(startOnPreviousBufferTime);
				providerLive.setStartOnPreviousKeyFrame(startOnPreviousKeyFrame);
				providerLive.setSendOnMetadata(sendOnMetadata);
				providerLive.setRealTimeStartTime(startTime);
				// A length of 0 or less sets no duration, so the item runs until its provider's
				// play returns false.
				if (length>0)
					providerLive.setDuration(length*(timesInMilliseconds?1:1000));
				newProvider = providerLive;
			}
			else if (start==-1)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.subSequence("", 232 / 38)+streamName+ FileChunk.concat(15 * 23, "")+index+Base64.subSequence("", 7 * 19)+fileName + Base64.subSequence("", 41 * 49) + start + FileChunk.concat(29 - 48, "") + length);
				
				PublishingProviderMediaReader mediaReader = new PublishingProviderMediaReader(publisherLoc, maxTimecode, nextItem.getName());
				mediaReader.setSendOnMetadata(sendOnMetadata);
				mediaReader.setRealTimeStartTime(startTime);
				if (length>0)
					mediaReader.setDuration(length*(timesInMilliseconds?1:1000));
		        newProvider = mediaReader;
			}
			else
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.concat(63 - 27, "")+streamName+ FileChunk.concat(11 - 56, "")+index+Base64.subSequence("", 37 * 55)+fileName + Base64.subSequence("", 83 - 15) + start + FileChunk.concat(158 / 47, "") + length);
				PublishingProviderMediaReader mediaReader = new PublishingProviderMediaReader(publisherLoc, maxTimecode, nextItem.getName());
				mediaReader.setSendOnMetadata(sendOnMetadata);
				mediaReader.setRealTimeStartTime(startTime);
				if (start>0)
					mediaReader.seek(start*(timesInMilliseconds?1:1000));
				if (length>0)
					mediaReader.setDuration(length*(timesInMilliseconds?1:1000));
		        newProvider = mediaReader;
			}
		}
		
		IPublishingProvider oldProvider = null;
		
		synchronized(lock)
		{
			oldProvider = currentProvider;
			currentProvider = newProvider;
		}
		
		if (oldProvider != null)
			oldProvider.close();

		notifyItemStart(nextItem);
	}
	
	/**
	 * The worker reads this at each sleep, so a change takes effect on its next wait.
	 */
	public int getPollingInterval()
	{
		return pollingInterval;
	}
	
	public void setPollingInterval(int pollingInterval)
	{
		this.pollingInterval = pollingInterval;
	}

	public Publisher getPublisher()
	{
		synchronized (lock)
		{
			return publisher;
		}
	}
	
	public void addListener(IStreamActionNotify newListener)
	{
		// Listeners are guarded by their own list monitor, not by lock.
		synchronized(listeners)
		{
			listeners.add(newListener);
		}
	}
	
	public void removeListener(IStreamActionNotify newListener)
	{
		synchronized(listeners)
		{
			listeners.remove(newListener);
		}
	}
	
	private final void notifyItemStart(PlaylistItem item)
	{
		// Callbacks run on a copy, so a listener may add or remove listeners during its callback
		// without holding the monitor.
		List<IStreamActionNotify> listenersTmp = new ArrayList<IStreamActionNotify>();
		synchronized(listeners)
		{
			listenersTmp.addAll(listeners);
		}
		
		for(IStreamActionNotify listener : listenersTmp)
		{
			listener.onPlaylistItemStart(this, item);
		}
	}
	
	private final void notifyItemStop(PlaylistItem item)
	{
		// Called from the worker, and from play with clear on the caller's thread.
		List<IStreamActionNotify> listenersTmp = new ArrayList<IStreamActionNotify>();
		synchronized(listeners)
		{
			listenersTmp.addAll(listeners);
		}
		
		for(IStreamActionNotify listener : listenersTmp)
		{
			listener.onPlaylistItemStop(this, item);
		}
	}

	/**
	 * @return the switchLog
	 */
	public boolean isSwitchLog() 
	{
		return switchLog;
	}

	/**
	 * @param switchLog the switchLog to set
	 */
	public void setSwitchLog(boolean switchLog) 
	{
		this.switchLog = switchLog;
	}

	/**
	 * @return the sendOnMetadata
	 */
	public boolean isSendOnMetadata() 
	{
		return sendOnMetadata;
	}

	/**
	 * @param sendOnMetadata the sendOnMetadata to set
	 */
	public void setSendOnMetadata(boolean sendOnMetadata) 
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	/**
	 * @return the timesInMilliseconds
	 */
	public boolean isTimesInMilliseconds() 
	{
		return timesInMilliseconds;
	}

	/**
	 * @param timesInMilliseconds the timesInMilliseconds to set
	 */
	public void setTimesInMilliseconds(boolean timesInMilliseconds) 
	{
		// startItem reads this when it builds each provider, so a change affects only items
		// started afterwards.
		this.timesInMilliseconds = timesInMilliseconds;
	}

	/**
	 * @return the startOnPreviousKeyFrame
	 */
	public boolean isStartLiveOnPreviousKeyFrame() 
	{
		return startOnPreviousKeyFrame;
	}

	/**
	 * @param startOnPreviousKeyFrame the startOnPreviousKeyFrame to set
	 */
	public void setStartLiveOnPreviousKeyFrame(boolean startOnPreviousKeyFrame) 
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	/**
	 * @return the startOnPreviousBufferTime
	 */
	public long getStartLiveOnPreviousBufferTime() 
	{
		return startOnPreviousBufferTime;
	}

	/**
	 * @param startOnPreviousBufferTime the startOnPreviousBufferTime to set
	 */
	public void setStartLiveOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	/**
	 * @return the timeOffsetBetweenItems
	 */
	public int getTimeOffsetBetweenItems() 
	{
		return timeOffsetBetweenItems;
	}

	/**
	 * @param timeOffsetBetweenItems the timeOffsetBetweenItems to set
	 */
	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems) 
	{
		// Used in startItem only when the publisher's max timecode is positive.
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

}
