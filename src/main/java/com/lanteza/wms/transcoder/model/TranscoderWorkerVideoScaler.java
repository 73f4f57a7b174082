/*
 * Moves decoded video frames from the decoder buffer into the encoder buffer through the native
 * session, then hands them to the video encoder workers. Producers add decoded frames or mark
 * encoder frames done under the session video lock, and runIfNeeded starts run when the session
 * reports scaler work. Each pass of run takes a free encoder frame number and a decoded frame,
 * then applies pending source and per-destination overlays, rectangles and padding. It then
 * transfers the frame natively, serves frame grabs, advances the decoder and queues the frame to
 * every non-pass-through encoder.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo streamSourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	//for destinations with video encoder
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
	{
		super.init(liveStreamTranscoder);
		
		sessionVideo = transcodingSession.getSessionVideo();
		
		// Uses the session video lock, so the sessionVideo frame queues and counters and isRunning
		// are all updated under one lock.
		this.lock = sessionVideo.getLock();
		
		this.streamSourceVideo = streamSourceVideo;

		this.videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		this.videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
	}
	
	
	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			runIfNeeded();
		}
	}
	
	/**
	 * Marking a frame done may change what isScalerWorkWaiting reports, so the worker is
	 * rechecked.
	 */
	public void markEncoderFrameDone(long frameNum)
	{
		synchronized(lock)
		{
			sessionVideo.markEncoderFrameDone(frameNum);
			runIfNeeded();
		}
	}

	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			
			return sessionVideo.isScalerWorkWaiting();
		}
	}
	
	public void run()
	{
		int cycleCount = 0;
		while(true)
		{
			try
			{
				TranscoderDecodedFrame decodedFrame = null;
				long encoderFrameNum = -1;
				
				synchronized(lock)
				{
					boolean stopRunning = false;
					
					// A pass needs both a free encoder frame number (a negative value means none)
					// and a decoded frame. If either is missing, or after maxCycleCount+1 frames,
					// the worker stops, and runIfNeeded resubmits it if work remains.
					if (!active || cycleCount > maxCycleCount)
					{
						stopRunning = true;
					}
					else
					{
						encoderFrameNum = sessionVideo.getEncoderNextFrame();
						if (encoderFrameNum < 0)
						{
							stopRunning = true;
						}
						else
						{
							decodedFrame = sessionVideo.popScalerDecodedFrame();
							if (decodedFrame == null)
							{
								stopRunning = true;
							}
							else
							{
								cycleCount++;
							}
						}
					}
	
					if (stopRunning)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
				
				sessionVideo.notifyOnBeforeScaleFrame(streamSourceVideo, frameCount);
				
				if (streamSourceVideo.isOverlayAvailable())
				{
					Map<Integer, TranscoderVideoOverlayFrame> overlayFrames = streamSourceVideo.getAndClearPendingOverlays();
					// A null map entry passes null to the native side for that overlay index.
					// Disabled overlays, and overlays whose loaded frame is not good, are skipped.
					for(Integer overlayIndex : overlayFrames.keySet())
					{
						TranscoderVideoOverlayFrame overlayFrame = overlayFrames.get(overlayIndex);
						if (overlayFrame == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex.intValue(), null);
							continue;
						}
						if (!overlayFrame.isEnabled())
							continue;
						// load the image if needed.
						overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
						TranscoderNativeVideoFrame overlayVideoFrame = overlayFrame.getVideoFrame();
						if (!overlayVideoFrame.isGood())
							continue;
						// set it
						nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex.intValue(), overlayVideoFrame);
					}
				}
				
				List<TranscoderStreamDestination> streamDestinations = liveStreamTranscoder.getTranscodingStream().getDestinations();
				for(TranscoderStreamDestination streamDestination : streamDestinations)
				{
					TranscoderStreamDestinationVideo destinationVideo = streamDestination.getVideo();
					// A negative frame size index means this destination gets no rectangle,
					// padding or overlay updates.
					long frameSizeIndex = destinationVideo.getFrameSizeIndex();
					if (frameSizeIndex < 0)
						continue;
					
					// update the rect if it changed
					if (destinationVideo.checkAndClearDidDstRectChange())
					{
						// The int rectangle is widened into a new long[4] for the native call by
						// copying its first four entries, and null passes through as null. Padding
						// below is converted the same way.
						int[] dstRect = destinationVideo.getDstRect();
						long[] nativeDstRect = null;
						if (dstRect != null)
						{
							nativeDstRect = new long[4];
							for(int i = 0; i < 4; i++)
							{
								nativeDstRect[i] = dstRect[i];
							}
						}
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, frameSizeIndex, nativeDstRect);
					}
					// update the padding if it changed
					if (destinationVideo.checkAndClearDidPaddingChange())
					{
						int[] padding = destinationVideo.getPadding();
						long[] nativePadding = null;
						if (padding != null)
						{
							nativePadding = new long[4];
							for(int i = 0; i < 4; i++)
							{
								nativePadding[i] = padding[i];
							}
						}
						nativeSession.videoEncoderBufferSetPadding(nativeObj, frameSizeIndex, nativePadding);
					}
										
					// update the overlay frames
					if (destinationVideo.isOverlayAvailable())
					{
						Map<Integer, TranscoderVideoOverlayFrame> overlayFrames = destinationVideo.getAndClearPendingOverlays();
						for(Integer overlayIndex : overlayFrames.keySet())
						{
							TranscoderVideoOverlayFrame overlayFrame = overlayFrames.get(overlayIndex);
							if (overlayFrame == null)
							{
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, overlayIndex.intValue(), null);
								continue;
							}
							if (!overlayFrame.isEnabled())
								continue;
							// load the image if needed.
							overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
							TranscoderNativeVideoFrame overlayVideoFrame = overlayFrame.getVideoFrame();
							if (!overlayVideoFrame.isGood())
								continue;
							// set it
							nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, overlayIndex.intValue(), overlayVideoFrame);
						}
					}
				}
				
				try
				{
					// Frame numbers grow without bound and are mapped to buffer slots by modulo;
					// for example, decoderNextFrame 10 with 4 decoder frames gives slot 2. A
					// failure here is logged, and the pass still advances the counters below.
					nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderFrameNum % sessionVideo.getEncoderTotalFrames());
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.concat(1505, "") + e.toString());
				}
				
				if (streamSourceVideo.isFrameGrabAvailable())
				{
					List<TranscoderFrameGrabHolder> frameGrabs = streamSourceVideo.getAndClearPendingFrameGrabs();
					for(TranscoderFrameGrabHolder frameGrabHolder : frameGrabs)
					{
						TranscoderNativeVideoFrame nativeFrame = new TranscoderNativeVideoFrame();
						nativeFrame.setWidth(frameGrabHolder.width);
						nativeFrame.setHeight(frameGrabHolder.height);
						// The grab reads from the same decoder slot as the transfer, sized to the
						// requested width and height. It is finished on the handler thread pool
						// only when the native side filled the bytes.
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), nativeFrame);
						if (nativeFrame.bytes != null)
						{
							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder, nativeFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
						}
					}
				}
				
				// signal that the frame is ready to be sent to the destinations
				sessionVideo.notifyOnAfterScaleFrame(streamSourceVideo, frameCount);
				frameCount++;
				
				// tell the decoder to decode the next frame and tell the encoders to pick up the encoder frame.
				synchronized(lock)
				{
					// Under the lock, the decoder and the sent-frame count advance. The shared
					// decodedFrame is then stamped with encoderFrameNum and queued to each
					// non-pass-through encoder. The number of those encoders is recorded against
					// encoderFrameNum, and nothing is recorded when every encoder is pass-through.
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();
					int frameCounter = 0;
					// send the decoded frame to all encoders that aren't pass through
					for(TranscoderWorkerVideoEncoder videoEncoderWorker : videoEncoderWorkers)
					{
						if (videoEncoderWorker.isPassThrough())
							continue;
						
						frameCounter++;
						decodedFrame.encoderNextFrame = encoderFrameNum;
						videoEncoderWorker.addEncoderFrame(decodedFrame);
					}
					if (frameCounter > 0)
						sessionVideo.addEncoderFrameCounter(encoderFrameNum, frameCounter);
				}
			}
			catch (Exception e)
			{
				// Any other failure is logged and the loop continues; run exits only through the
				// stop branch.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence("", 5) + e.toString());
				e.printStackTrace();
			}
		}
	}
	
}
