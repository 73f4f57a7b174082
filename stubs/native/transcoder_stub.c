/*
 * Stand-in for the native transcoder engine that TranscoderSessionNative calls.
 * The real library is a device-level codec engine and is not rebuilt: this one
 * passes frames through without re-encoding. Compressed frames go from the
 * decoder's queue into its buffer slots, on to the encoder buffer sets and out
 * of each encoder unchanged; the stream's codec config goes out in band (H.264
 * SPS and PPS ahead of key frames, AAC frames behind an ADTS header). Settings
 * are accepted and kept where a later call answers from them. It holds no
 * licence logic. The README names it.
 *
 * Handles are 1-based indexes into a table of instances; every call checks its
 * handle, slot and encoder ids and answers a non-zero code for a bad one.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define JNAME(name) Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_##name
/* a call whose setting the pass-through has no use for: it checks its ids and accepts */
#define SETTING(name, params, check) JNIEXPORT jlong JNICALL JNAME(name) params { return check; }

#define RC_OK 0
#define RC_BAD_INSTANCE 1
#define RC_BAD_ARGUMENT 2
#define RC_NO_MEMORY 3
#define RC_NO_FRAME 4
#define RC_UNSUPPORTED 5

#define DECODERESULT_FRAMEDONE 0x1
#define DECODERESULT_FRAMEREADY 0x2
#define DECODERESULT_FRAMEVALID 0x4
#define DECODERESULT_ERROR 0x40

#define MAX_INSTANCES 256
#define MAX_SLOTS 4096
#define MAX_PIXELS (4096 * 4096)

#define CODEC_VIDEO_H264 7
#define CODEC_AUDIO_MP3 2
#define CODEC_AUDIO_PCM_ALAW 7
#define CODEC_AUDIO_PCM_MULAW 8
#define CODEC_AUDIO_AAC 10
#define CODEC_AUDIO_SPEEX 11

typedef struct
{
	unsigned char *data;
	int len;
	jlong pts;
	jlong type;
} frame;

/* a FIFO, or an array of slots indexed by buffer id */
typedef struct
{
	frame *items;
	int count;
	int capacity;
} frames;

typedef struct
{
	int width;
	int height;
} frame_size;

typedef struct
{
	int codec;
	int first_sent;
	frames queue;
} video_encoder;

typedef struct
{
	int codec;
	jlong sample_rate;
	jlong channels;
} audio_encoder;

typedef struct
{
	pthread_mutex_t mutex;

	int video_codec;
	unsigned char *video_config;
	int video_config_len;
	frames video_pending;
	frames video_decoder_slots;
	frames video_encoder_slots;
	frame_size *frame_sizes;
	int frame_size_count;
	video_encoder *video_encoders;
	int video_encoder_count;

	int audio_codec;
	int audio_object_type;
	int audio_rate_index;
	jlong audio_sample_rate;
	jlong audio_channels;
	int audio_first_decoded;
	frames audio_decoder_slots;
	audio_encoder *audio_encoders;
	int audio_encoder_count;
} instance;

static const int aac_sample_rates[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

static pthread_mutex_t registry_mutex = PTHREAD_MUTEX_INITIALIZER;
static instance *registry[MAX_INSTANCES];

static pthread_mutex_t java_mutex = PTHREAD_MUTEX_INITIALIZER;
static int java_ready = 0;
static jclass packet_class;
static jmethodID packet_init, list_add;
static jfieldID packet_buffer, packet_offset, packet_len, packet_type, packet_timecode, packet_frame_type, packet_sample_rate, packet_channels;

static int init_java(JNIEnv *env)
{
	pthread_mutex_lock(&java_mutex);
	if (!java_ready)
	{
		jclass cls = (*env)->FindClass(env, "com/lanteza/wms/transcoder/model/TranscoderPacket");
		jclass list = cls != NULL ? (*env)->FindClass(env, "java/util/List") : NULL;
		if (list != NULL)
		{
			packet_class = (*env)->NewGlobalRef(env, cls);
			packet_init = (*env)->GetMethodID(env, cls, "<init>", "()V");
			packet_buffer = (*env)->GetFieldID(env, cls, "buffer", "[B");
			packet_offset = (*env)->GetFieldID(env, cls, "offset", "I");
			packet_len = (*env)->GetFieldID(env, cls, "len", "J");
			packet_type = (*env)->GetFieldID(env, cls, "type", "I");
			packet_timecode = (*env)->GetFieldID(env, cls, "timecode", "J");
			packet_frame_type = (*env)->GetFieldID(env, cls, "frameType", "I");
			packet_sample_rate = (*env)->GetFieldID(env, cls, "sampleRate", "I");
			packet_channels = (*env)->GetFieldID(env, cls, "channels", "I");
			list_add = (*env)->GetMethodID(env, list, "add", "(Ljava/lang/Object;)Z");
			java_ready = !(*env)->ExceptionCheck(env);
		}
		(*env)->ExceptionClear(env);
	}
	pthread_mutex_unlock(&java_mutex);
	return java_ready;
}

/* the instance behind a handle, locked; NULL for a bad handle */
static instance *acquire(jlong id)
{
	instance *s = NULL;
	pthread_mutex_lock(&registry_mutex);
	if (id > 0 && id <= MAX_INSTANCES && (s = registry[id - 1]) != NULL)
		pthread_mutex_lock(&s->mutex);
	pthread_mutex_unlock(&registry_mutex);
	return s;
}

static jlong release(instance *s, jlong rc)
{
	pthread_mutex_unlock(&s->mutex);
	return rc;
}

static jlong check_instance(jlong id)
{
	instance *s = acquire(id);
	return s == NULL ? RC_BAD_INSTANCE : release(s, RC_OK);
}

static jlong accept_video_encoder(jlong id, jlong encoder)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	return release(s, encoder >= 0 && encoder < s->video_encoder_count ? RC_OK : RC_BAD_ARGUMENT);
}

static audio_encoder *find_audio_encoder(instance *s, jlong encoder)
{
	return encoder >= 0 && encoder < s->audio_encoder_count ? &s->audio_encoders[encoder] : NULL;
}

static void frames_free(frames *f)
{
	for (int i = 0; i < f->count; i++)
		free(f->items[i].data);
	free(f->items);
	memset(f, 0, sizeof(*f));
}

static int frames_reserve(frames *f, int count)
{
	if (count > f->capacity)
	{
		int capacity = count < 8 ? 8 : count * 2;
		frame *items = realloc(f->items, capacity * sizeof(frame));
		if (items == NULL)
			return 0;
		memset(items + f->capacity, 0, (capacity - f->capacity) * sizeof(frame));
		f->items = items;
		f->capacity = capacity;
	}
	return 1;
}

/* slot of a slot array, grown on demand; NULL for an id out of range */
static frame *slot(frames *f, jlong index)
{
	if (index < 0 || index >= MAX_SLOTS || !frames_reserve(f, (int)index + 1))
		return NULL;
	if (index >= f->count)
		f->count = (int)index + 1;
	return &f->items[index];
}

static int frame_copy(frame *to, const unsigned char *data, int len, jlong pts, jlong type)
{
	unsigned char *copy = malloc(len > 0 ? len : 1);
	if (copy == NULL)
		return 0;
	memcpy(copy, data, len);
	free(to->data);
	to->data = copy;
	to->len = len;
	to->pts = pts;
	to->type = type;
	return 1;
}

static int queue_push(frames *q, const frame *f)
{
	if (!frames_reserve(q, q->count + 1))
		return 0;
	memset(&q->items[q->count], 0, sizeof(frame));
	if (!frame_copy(&q->items[q->count], f->data, f->len, f->pts, f->type))
		return 0;
	q->count++;
	return 1;
}

static frame queue_pop(frames *q)
{
	frame f = q->items[0];
	memmove(q->items, q->items + 1, (q->count - 1) * sizeof(frame));
	memset(&q->items[--q->count], 0, sizeof(frame));
	return f;
}

/* a copy of buffer[offset, offset+size), or NULL when the range lies outside it */
static unsigned char *copy_bytes(JNIEnv *env, jbyteArray buffer, jlong offset, jlong size)
{
	if (buffer == NULL || offset < 0 || size < 0 || offset + size > (*env)->GetArrayLength(env, buffer))
		return NULL;
	unsigned char *copy = malloc(size > 0 ? size : 1);
	if (copy != NULL)
		(*env)->GetByteArrayRegion(env, buffer, (jsize)offset, (jsize)size, (jbyte *)copy);
	return copy;
}

static void set_long_field(JNIEnv *env, jobject obj, const char *name, jlong value)
{
	if (obj == NULL)
		return;
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "J");
	if (field != NULL)
		(*env)->SetLongField(env, obj, field, value);
	(*env)->ExceptionClear(env);
}

static jfieldID field_of(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
	(*env)->ExceptionClear(env);
	return field;
}

static void put_length(unsigned char *to, int len)
{
	to[0] = (unsigned char)(len >> 24);
	to[1] = (unsigned char)(len >> 16);
	to[2] = (unsigned char)(len >> 8);
	to[3] = (unsigned char)len;
}

/* AVCDecoderConfigurationRecord to its SPS and PPS units, each behind a 4 byte length */
static unsigned char *avcc_to_units(const unsigned char *avcc, int size, int *out_len)
{
	unsigned char *out = malloc(size * 2 + 4);
	int pos = 5, len = 0;
	if (out == NULL || size < 7 || avcc[0] != 1)
	{
		free(out);
		return NULL;
	}
	for (int set = 0; set < 2; set++)
	{
		int count = pos < size ? (set == 0 ? avcc[pos] & 0x1f : avcc[pos]) : 0;
		pos++;
		for (int i = 0; i < count && pos + 2 <= size; i++)
		{
			int unit = (avcc[pos] << 8) | avcc[pos + 1];
			pos += 2;
			if (pos + unit > size)
				break;
			put_length(out + len, unit);
			memcpy(out + len + 4, avcc + pos, unit);
			len += 4 + unit;
			pos += unit;
		}
	}
	*out_len = len;
	return out;
}

/* NAL units behind start codes to NAL units behind 4 byte lengths */
static unsigned char *annexb_to_units(const unsigned char *data, int size, int *out_len)
{
	unsigned char *out = malloc(size * 2 + 4);
	int len = 0, start = -1;
	if (out == NULL)
		return NULL;
	for (int i = 0; i <= size; i++)
	{
		int code = i + 3 <= size && data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1;
		if (code || i == size)
		{
			int end = i;
			while (code && end > start && end > 0 && data[end - 1] == 0)
				end--;
			if (start >= 0 && end > start)
			{
				put_length(out + len, end - start);
				memcpy(out + len + 4, data + start, end - start);
				len += 4 + end - start;
			}
			if (code)
			{
				start = i + 3;
				i += 2;
			}
		}
	}
	*out_len = len;
	return out;
}

/* a new TranscoderPacket holding data, added to list */
static jlong add_packet(JNIEnv *env, jobject list, const unsigned char *data, int len, int offset, jlong timecode, int type, int frame_type, int sample_rate, int channels)
{
	if (list == NULL)
		return RC_BAD_ARGUMENT;
	if (!init_java(env))
		return RC_UNSUPPORTED;
	jbyteArray buffer = (*env)->NewByteArray(env, len);
	jobject packet = buffer != NULL ? (*env)->NewObject(env, packet_class, packet_init) : NULL;
	if (packet == NULL)
		return RC_NO_MEMORY;
	(*env)->SetByteArrayRegion(env, buffer, 0, len, (const jbyte *)data);
	(*env)->SetObjectField(env, packet, packet_buffer, buffer);
	(*env)->SetIntField(env, packet, packet_offset, offset);
	(*env)->SetLongField(env, packet, packet_len, len - offset);
	(*env)->SetIntField(env, packet, packet_type, type);
	(*env)->SetLongField(env, packet, packet_timecode, timecode);
	(*env)->SetIntField(env, packet, packet_frame_type, frame_type);
	(*env)->SetIntField(env, packet, packet_sample_rate, sample_rate);
	(*env)->SetIntField(env, packet, packet_channels, channels);
	(*env)->CallBooleanMethod(env, list, list_add, packet);
	(*env)->DeleteLocalRef(env, packet);
	(*env)->DeleteLocalRef(env, buffer);
	if (!(*env)->ExceptionCheck(env))
		return RC_OK;
	(*env)->ExceptionClear(env);
	return RC_BAD_ARGUMENT;
}

/* a video frame as it leaves an encoder: the codec config ahead of it where it must go in band */
static jlong add_video_packet(JNIEnv *env, jobject list, const unsigned char *config, int config_len, int h264, int reserve, frame *f, int *first_sent)
{
	int with_config = config != NULL && (!*first_sent || (h264 && f->type == 1));
	int len = reserve + (with_config ? config_len : 0) + f->len;
	unsigned char *data = calloc(len > 0 ? len : 1, 1);
	if (data == NULL)
		return RC_NO_MEMORY;
	if (with_config)
		memcpy(data + reserve, config, config_len);
	memcpy(data + len - f->len, f->data, f->len);
	jlong rc = add_packet(env, list, data, len, reserve, f->pts, 9, (int)f->type, 0, 0);
	free(data);
	*first_sent = 1;
	return rc;
}

/* a plain black BGRA picture of the asked size, or of the buffer's own */
static jlong fill_video_frame(JNIEnv *env, jobject picture, int width, int height)
{
	if (picture == NULL)
		return RC_BAD_ARGUMENT;
	jfieldID width_field = field_of(env, picture, "width", "I");
	jfieldID height_field = field_of(env, picture, "height", "I");
	jfieldID bytes_field = field_of(env, picture, "bytes", "[B");
	jfieldID stride_field = field_of(env, picture, "stride", "I");
	if (width_field == NULL || height_field == NULL || bytes_field == NULL || stride_field == NULL)
		return RC_BAD_ARGUMENT;
	if ((*env)->GetIntField(env, picture, width_field) > 0 && (*env)->GetIntField(env, picture, height_field) > 0)
	{
		width = (*env)->GetIntField(env, picture, width_field);
		height = (*env)->GetIntField(env, picture, height_field);
	}
	if (width <= 0 || height <= 0 || (long long)width * height > MAX_PIXELS)
		return RC_NO_FRAME;
	unsigned char *pixels = calloc((size_t)width * height, 4);
	jbyteArray bytes = pixels != NULL ? (*env)->NewByteArray(env, width * height * 4) : NULL;
	if (bytes == NULL)
	{
		free(pixels);
		return RC_NO_MEMORY;
	}
	for (int i = 3; i < width * height * 4; i += 4)
		pixels[i] = 0xff;
	(*env)->SetByteArrayRegion(env, bytes, 0, width * height * 4, (const jbyte *)pixels);
	free(pixels);
	(*env)->SetIntField(env, picture, width_field, width);
	(*env)->SetIntField(env, picture, height_field, height);
	(*env)->SetIntField(env, picture, stride_field, width * 4);
	(*env)->SetObjectField(env, picture, bytes_field, bytes);
	return RC_OK;
}

JNIEXPORT jlong JNICALL JNAME(nativeInitialize)(JNIEnv *env, jobject self)
{
	return init_java(env) ? RC_OK : RC_UNSUPPORTED;
}

JNIEXPORT jlong JNICALL JNAME(createInstance)(JNIEnv *env, jobject self)
{
	instance *s = calloc(1, sizeof(instance));
	jlong id = 0;
	if (s == NULL)
		return 0;
	pthread_mutex_init(&s->mutex, NULL);
	pthread_mutex_lock(&registry_mutex);
	for (int i = 0; i < MAX_INSTANCES && id == 0; i++)
	{
		if (registry[i] == NULL)
		{
			registry[i] = s;
			id = i + 1;
		}
	}
	pthread_mutex_unlock(&registry_mutex);
	if (id == 0)
	{
		pthread_mutex_destroy(&s->mutex);
		free(s);
	}
	return id;
}

JNIEXPORT jlong JNICALL JNAME(destroyInstance)(JNIEnv *env, jobject self, jlong id)
{
	instance *s = NULL;
	pthread_mutex_lock(&registry_mutex);
	if (id > 0 && id <= MAX_INSTANCES && (s = registry[id - 1]) != NULL)
	{
		registry[id - 1] = NULL;
		pthread_mutex_lock(&s->mutex);
	}
	pthread_mutex_unlock(&registry_mutex);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	free(s->video_config);
	frames_free(&s->video_pending);
	frames_free(&s->video_decoder_slots);
	frames_free(&s->video_encoder_slots);
	free(s->frame_sizes);
	for (int i = 0; i < s->video_encoder_count; i++)
		frames_free(&s->video_encoders[i].queue);
	free(s->video_encoders);
	frames_free(&s->audio_decoder_slots);
	free(s->audio_encoders);
	pthread_mutex_unlock(&s->mutex);
	pthread_mutex_destroy(&s->mutex);
	free(s);
	return RC_OK;
}

JNIEXPORT jlong JNICALL JNAME(getLicenseChallenge)(JNIEnv *env, jobject self, jlong id, jobject challenge)
{
	set_long_field(env, challenge, "value", 0);
	return check_instance(id);
}

JNIEXPORT jlong JNICALL JNAME(setLicenseResponse)(JNIEnv *env, jobject self, jlong id, jlong response)
{
	return RC_UNSUPPORTED;
}

JNIEXPORT jlong JNICALL JNAME(vodTranscodeFrames)(JNIEnv *env, jobject self, jlong id, jobject settings, jobjectArray packets, jobject transcoded)
{
	if (packets == NULL || transcoded == NULL)
		return RC_BAD_ARGUMENT;
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	unsigned char *config = NULL;
	int config_len = 0, first_sent = 0;
	jfieldID header_field = settings != NULL ? field_of(env, settings, "videoHeader", "[B") : NULL;
	jbyteArray header = header_field != NULL ? (*env)->GetObjectField(env, settings, header_field) : NULL;
	if (header != NULL)
	{
		int size = (*env)->GetArrayLength(env, header);
		unsigned char *units = copy_bytes(env, header, 0, size);
		config = units != NULL ? annexb_to_units(units, size, &config_len) : NULL;
		free(units);
	}
	else if (s->video_config != NULL && (config = malloc(s->video_config_len + 1)) != NULL)
	{
		memcpy(config, s->video_config, s->video_config_len);
		config_len = s->video_config_len;
	}
	jlong rc = RC_OK;
	int count = (*env)->GetArrayLength(env, packets);
	for (int i = 0; i < count && rc == RC_OK; i++)
	{
		jobject packet = (*env)->GetObjectArrayElement(env, packets, i);
		if (packet == NULL)
			continue;
		jfieldID buffer_field = field_of(env, packet, "buffer", "[B");
		jfieldID offset_field = field_of(env, packet, "offset", "I");
		jfieldID len_field = field_of(env, packet, "len", "J");
		jfieldID timecode_field = field_of(env, packet, "timecode", "J");
		jfieldID frame_type_field = field_of(env, packet, "frameType", "I");
		if (buffer_field == NULL || offset_field == NULL || len_field == NULL || timecode_field == NULL || frame_type_field == NULL)
			rc = RC_BAD_ARGUMENT;
		else
		{
			jlong len = (*env)->GetLongField(env, packet, len_field);
			jbyteArray buffer = (*env)->GetObjectField(env, packet, buffer_field);
			frame f = { NULL, (int)len, (*env)->GetLongField(env, packet, timecode_field), (*env)->GetIntField(env, packet, frame_type_field) };
			f.data = copy_bytes(env, buffer, (*env)->GetIntField(env, packet, offset_field), len);
			rc = f.data == NULL ? RC_BAD_ARGUMENT : add_video_packet(env, transcoded, config, config_len, 1, 5, &f, &first_sent);
			free(f.data);
			(*env)->DeleteLocalRef(env, buffer);
		}
		(*env)->DeleteLocalRef(env, packet);
	}
	free(config);
	return release(s, rc);
}

static jlong video_decoder_create(jlong id, jlong codec)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	s->video_codec = (int)codec;
	frames_free(&s->video_pending);
	return release(s, RC_OK);
}

JNIEXPORT jlong JNICALL JNAME(videoDecoderCreate__JJJJ)(JNIEnv *env, jobject self, jlong id, jlong codec, jlong codecType, jlong codecImplType)
{
	return video_decoder_create(id, codec);
}

JNIEXPORT jlong JNICALL JNAME(videoDecoderCreate__JJJ)(JNIEnv *env, jobject self, jlong id, jlong codec, jlong codecType)
{
	return video_decoder_create(id, codec);
}

JNIEXPORT jlong JNICALL JNAME(videoDecoderBuffersCreate)(JNIEnv *env, jobject self, jlong id, jlong count)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	return release(s, count > 0 && slot(&s->video_decoder_slots, count - 1) != NULL ? RC_OK : RC_BAD_ARGUMENT);
}

JNIEXPORT jlong JNICALL JNAME(videoDecoderBufferGetVideoFrame)(JNIEnv *env, jobject self, jlong id, jlong buffer, jobject picture)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	if (slot(&s->video_decoder_slots, buffer) == NULL)
		return release(s, RC_BAD_ARGUMENT);
	int width = s->frame_size_count > 0 ? s->frame_sizes[0].width : 0;
	int height = s->frame_size_count > 0 ? s->frame_sizes[0].height : 0;
	return release(s, fill_video_frame(env, picture, width, height));
}

SETTING(videoDecoderBufferSetOverlayVideoFrame, (JNIEnv *env, jobject self, jlong id, jlong index, jobject overlay), check_instance(id))
SETTING(videoDecoderSetGPUID, (JNIEnv *env, jobject self, jlong id, jlong gpu), check_instance(id))
SETTING(videoDecoderSetParameterValues, (JNIEnv *env, jobject self, jlong id, jobjectArray values), check_instance(id))
SETTING(videoDecoderGetParameterValues, (JNIEnv *env, jobject self, jlong id, jobjectArray values), check_instance(id))
SETTING(videoDecoderInitialize, (JNIEnv *env, jobject self, jlong id), check_instance(id))

JNIEXPORT jlong JNICALL JNAME(videoDecoderDecodeCodecConfig)(JNIEnv *env, jobject self, jlong id, jbyteArray buffer, jlong offset, jlong size)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	unsigned char *config = copy_bytes(env, buffer, offset, size);
	if (config == NULL)
		return release(s, RC_BAD_ARGUMENT);
	if (s->video_codec == CODEC_VIDEO_H264)
	{
		int len = 0;
		unsigned char *units = avcc_to_units(config, (int)size, &len);
		free(config);
		if (units == NULL)
			return release(s, RC_BAD_ARGUMENT);
		config = units;
		size = len;
	}
	free(s->video_config);
	s->video_config = config;
	s->video_config_len = (int)size;
	return release(s, RC_OK);
}

JNIEXPORT jlong JNICALL JNAME(videoDecoderAddFrame)(JNIEnv *env, jobject self, jlong id, jbyteArray buffer, jlong offset, jlong size, jlong pts, jlong flags)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	frame f = { copy_bytes(env, buffer, offset, size), (int)size, pts, flags };
	jlong rc = f.data == NULL ? RC_BAD_ARGUMENT : queue_push(&s->video_pending, &f) ? RC_OK : RC_NO_MEMORY;
	free(f.data);
	return release(s, rc);
}

JNIEXPORT jlong JNICALL JNAME(videoDecoderDecode)(JNIEnv *env, jobject self, jlong id, jlong buffer, jobject result)
{
	set_long_field(env, result, "value", DECODERESULT_FRAMEDONE | DECODERESULT_ERROR);
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	frame *to = slot(&s->video_decoder_slots, buffer);
	if (to == NULL)
		return release(s, RC_BAD_ARGUMENT);
	if (s->video_pending.count == 0)
	{
		set_long_field(env, result, "value", DECODERESULT_FRAMEDONE);
		return release(s, RC_OK);
	}
	free(to->data);
	*to = queue_pop(&s->video_pending);
	set_long_field(env, result, "value", DECODERESULT_FRAMEDONE | DECODERESULT_FRAMEREADY | DECODERESULT_FRAMEVALID);
	return release(s, RC_OK);
}

JNIEXPORT jlong JNICALL JNAME(videoDecoderTransferFrame)(JNIEnv *env, jobject self, jlong id, jlong buffer, jlong encoderFrame)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	frame *from = slot(&s->video_decoder_slots, buffer);
	frame *to = from != NULL ? slot(&s->video_encoder_slots, encoderFrame) : NULL;
	if (to == NULL)
		return release(s, RC_BAD_ARGUMENT);
	if (from->data == NULL)
		return release(s, RC_NO_FRAME);
	return release(s, frame_copy(to, from->data, from->len, from->pts, from->type) ? RC_OK : RC_NO_MEMORY);
}

JNIEXPORT jlong JNICALL JNAME(videoEncoderBufferSetsCreate)(JNIEnv *env, jobject self, jlong id, jlong count)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	return release(s, count > 0 && slot(&s->video_encoder_slots, count - 1) != NULL ? RC_OK : RC_BAD_ARGUMENT);
}

static jlong video_encoder_buffer_add(JNIEnv *env, jlong id, jlong width, jlong height, jobject index)
{
	if (index == NULL)
		return RC_BAD_ARGUMENT;
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	frame_size *sizes = s->frame_size_count < MAX_SLOTS ? realloc(s->frame_sizes, (s->frame_size_count + 1) * sizeof(frame_size)) : NULL;
	if (sizes == NULL)
		return release(s, RC_NO_MEMORY);
	s->frame_sizes = sizes;
	sizes[s->frame_size_count].width = width > 0 && width < MAX_PIXELS ? (int)width : 0;
	sizes[s->frame_size_count].height = height > 0 && height < MAX_PIXELS ? (int)height : 0;
	set_long_field(env, index, "value", s->frame_size_count++);
	return release(s, RC_OK);
}

/* called as (instance, width, height, fit mode, fourcc, index) */
JNIEXPORT jlong JNICALL JNAME(videoEncoderBufferAdd__JJJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2)(JNIEnv *env, jobject self, jlong id, jlong width, jlong height, jlong fitMode, jlong fourcc, jobject index)
{
	return video_encoder_buffer_add(env, id, width, height, index);
}

JNIEXPORT jlong JNICALL JNAME(videoEncoderBufferAdd__JJJJLcom_lanteza_wms_transcoder_model_TranscoderLongByReference_2)(JNIEnv *env, jobject self, jlong id, jlong decoder, jlong buffer, jlong frameId, jobject index)
{
	return video_encoder_buffer_add(env, id, 0, 0, index);
}

JNIEXPORT jlong JNICALL JNAME(videoEncoderBufferGetVideoFrame)(JNIEnv *env, jobject self, jlong id, jlong encoderFrame, jlong sizeIndex, jobject picture)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	if (slot(&s->video_encoder_slots, encoderFrame) == NULL || sizeIndex < 0 || sizeIndex >= s->frame_size_count)
		return release(s, RC_BAD_ARGUMENT);
	return release(s, fill_video_frame(env, picture, s->frame_sizes[sizeIndex].width, s->frame_sizes[sizeIndex].height));
}

SETTING(videoEncoderBufferSetOverlayVideoFrame, (JNIEnv *env, jobject self, jlong id, jlong sizeIndex, jlong index, jobject overlay), check_instance(id))
SETTING(videoEncoderBufferSetCrop, (JNIEnv *env, jobject self, jlong id, jlong sizeIndex, jlongArray rect), check_instance(id))
SETTING(videoEncoderBufferSetSourceRect, (JNIEnv *env, jobject self, jlong id, jlong sizeIndex, jlongArray rect), check_instance(id))
SETTING(videoEncoderBufferSetPadding, (JNIEnv *env, jobject self, jlong id, jlong sizeIndex, jlongArray rect), check_instance(id))
SETTING(videoEncoderBufferSetDestinationRect, (JNIEnv *env, jobject self, jlong id, jlong sizeIndex, jlongArray rect), check_instance(id))

/* called as (instance, codec, implementation, encoder id) */
JNIEXPORT jlong JNICALL JNAME(videoEncoderAdd)(JNIEnv *env, jobject self, jlong id, jlong codec, jlong implementation, jobject encoder)
{
	if (encoder == NULL)
		return RC_BAD_ARGUMENT;
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	video_encoder *encoders = s->video_encoder_count < MAX_SLOTS ? realloc(s->video_encoders, (s->video_encoder_count + 1) * sizeof(video_encoder)) : NULL;
	if (encoders == NULL)
		return release(s, RC_NO_MEMORY);
	s->video_encoders = encoders;
	memset(&encoders[s->video_encoder_count], 0, sizeof(video_encoder));
	encoders[s->video_encoder_count].codec = (int)codec;
	set_long_field(env, encoder, "value", s->video_encoder_count++);
	return release(s, RC_OK);
}

SETTING(videoEncoderSetDefaults, (JNIEnv *env, jobject self, jlong id, jlong encoder, jlong profile, jlong flags), accept_video_encoder(id, encoder))
SETTING(videoEncoderSetBitrate, (JNIEnv *env, jobject self, jlong id, jlong encoder, jlong bitrate), accept_video_encoder(id, encoder))
SETTING(videoEncoderSetFrameSize, (JNIEnv *env, jobject self, jlong id, jlong encoder, jlong width, jlong height), accept_video_encoder(id, encoder))
SETTING(videoEncoderSetKeyFrameFollow, (JNIEnv *env, jobject self, jlong id, jlong encoder, jlong follow), accept_video_encoder(id, encoder))
SETTING(videoEncoderSetFrameRate, (JNIEnv *env, jobject self, jlong id, jlong encoder, jdouble frameRate), accept_video_encoder(id, encoder))
SETTING(videoEncoderSetGPUID, (JNIEnv *env, jobject self, jlong id, jlong encoder, jlong gpu), accept_video_encoder(id, encoder))
SETTING(videoEncoderGetParameterValues, (JNIEnv *env, jobject self, jlong id, jlong encoder, jobjectArray values), accept_video_encoder(id, encoder))
SETTING(videoEncoderSetParameterValues, (JNIEnv *env, jobject self, jlong id, jlong encoder, jobjectArray values), accept_video_encoder(id, encoder))
SETTING(videoEncoderInitialize, (JNIEnv *env, jobject self, jlong id, jlong encoder), accept_video_encoder(id, encoder))

/* called as (instance, encoder, encoder frame, frame size index, flags): queues that frame unchanged */
JNIEXPORT jlong JNICALL JNAME(videoEncoderAddFrame)(JNIEnv *env, jobject self, jlong id, jlong encoder, jlong encoderFrame, jlong sizeIndex, jlong flags)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	frame *from = slot(&s->video_encoder_slots, encoderFrame);
	if (from == NULL || encoder < 0 || encoder >= s->video_encoder_count)
		return release(s, RC_BAD_ARGUMENT);
	if (from->data == NULL)
		return release(s, RC_NO_FRAME);
	return release(s, queue_push(&s->video_encoders[encoder].queue, from) ? RC_OK : RC_NO_MEMORY);
}

JNIEXPORT jlong JNICALL JNAME(videoEncoderGetEncodedFrames)(JNIEnv *env, jobject self, jlong id, jlong encoder, jobject list)
{
	if (list == NULL)
		return RC_BAD_ARGUMENT;
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	if (encoder < 0 || encoder >= s->video_encoder_count)
		return release(s, RC_BAD_ARGUMENT);
	video_encoder *e = &s->video_encoders[encoder];
	jlong rc = RC_OK;
	while (e->queue.count > 0)
	{
		frame f = queue_pop(&e->queue);
		if (rc == RC_OK)
			rc = add_video_packet(env, list, s->video_config, s->video_config_len, s->video_codec == CODEC_VIDEO_H264, 0, &f, &e->first_sent);
		free(f.data);
	}
	return release(s, rc);
}

static jlong audio_decoder_create(jlong id, jlong codec)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	s->audio_codec = (int)codec;
	s->audio_first_decoded = 0;
	return release(s, RC_OK);
}

JNIEXPORT jlong JNICALL JNAME(audioDecoderCreate__JJJJ)(JNIEnv *env, jobject self, jlong id, jlong codec, jlong codecType, jlong codecImplType)
{
	return audio_decoder_create(id, codec);
}

JNIEXPORT jlong JNICALL JNAME(audioDecoderCreate__JJJ)(JNIEnv *env, jobject self, jlong id, jlong codec, jlong codecType)
{
	return audio_decoder_create(id, codec);
}

SETTING(audioDecoderSetParameterValues, (JNIEnv *env, jobject self, jlong id, jobjectArray values), check_instance(id))
SETTING(audioDecoderGetParameterValues, (JNIEnv *env, jobject self, jlong id, jobjectArray values), check_instance(id))
SETTING(audioDecoderInitialize, (JNIEnv *env, jobject self, jlong id), check_instance(id))

/* AAC AudioSpecificConfig: object type, sample rate and channels */
JNIEXPORT jlong JNICALL JNAME(audioDecoderDecodeCodecConfig)(JNIEnv *env, jobject self, jlong id, jbyteArray buffer, jlong offset, jlong size)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	unsigned char *c = size >= 2 ? copy_bytes(env, buffer, offset, size) : NULL;
	if (c == NULL)
		return release(s, RC_BAD_ARGUMENT);
	int index = ((c[0] & 7) << 1) | (c[1] >> 7);
	jlong rc = RC_OK;
	s->audio_object_type = c[0] >> 3;
	if (index < 13)
	{
		s->audio_rate_index = index;
		s->audio_sample_rate = aac_sample_rates[index];
		s->audio_channels = (c[1] >> 3) & 0xf;
	}
	else if (index == 15 && size >= 5)
	{
		s->audio_sample_rate = ((c[1] & 0x7f) << 17) | (c[2] << 9) | (c[3] << 1) | (c[4] >> 7);
		s->audio_channels = (c[4] >> 3) & 0xf;
		s->audio_rate_index = 4;
		for (int i = 0; i < 13; i++)
			if (aac_sample_rates[i] == s->audio_sample_rate)
				s->audio_rate_index = i;
	}
	else
		rc = RC_BAD_ARGUMENT;
	free(c);
	return release(s, rc);
}

JNIEXPORT jlong JNICALL JNAME(audioDecoderIsFirstFrameDecoded)(JNIEnv *env, jobject self, jlong id)
{
	instance *s = acquire(id);
	return s == NULL ? 0 : release(s, s->audio_first_decoded);
}

/* the first frame tells what the config did not: the MP3 frame header, or G.711's generated config */
JNIEXPORT jlong JNICALL JNAME(audioDecoderDecodeFirstFrame)(JNIEnv *env, jobject self, jlong id, jbyteArray buffer, jlong offset, jlong size)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	unsigned char *c = copy_bytes(env, buffer, offset, size);
	if (c == NULL)
		return release(s, RC_BAD_ARGUMENT);
	if (s->audio_codec == CODEC_AUDIO_MP3 && size >= 4 && c[0] == 0xff && (c[1] & 0xe0) == 0xe0 && ((c[2] >> 2) & 3) < 3)
	{
		static const int rates[] = { 44100, 48000, 32000 };
		int version = (c[1] >> 3) & 3;
		s->audio_sample_rate = rates[(c[2] >> 2) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
		s->audio_channels = (c[3] >> 6) == 3 ? 1 : 2;
	}
	else if ((s->audio_codec == CODEC_AUDIO_PCM_ALAW || s->audio_codec == CODEC_AUDIO_PCM_MULAW) && size >= 9)
	{
		s->audio_sample_rate = ((jlong)c[1] << 24) | (c[2] << 16) | (c[3] << 8) | c[4];
		s->audio_channels = ((jlong)c[5] << 24) | (c[6] << 16) | (c[7] << 8) | c[8];
	}
	else if (s->audio_codec == CODEC_AUDIO_SPEEX)
	{
		s->audio_sample_rate = 16000;
		s->audio_channels = 1;
	}
	free(c);
	if (s->audio_sample_rate <= 0 || s->audio_channels <= 0)
		return release(s, RC_NO_FRAME);
	s->audio_first_decoded = 1;
	return release(s, RC_OK);
}

/* called as (instance, buffer, offset, size, pts, decoder buffer slot) */
JNIEXPORT jlong JNICALL JNAME(audioDecoderDecodeFrame)(JNIEnv *env, jobject self, jlong id, jbyteArray buffer, jlong offset, jlong size, jlong pts, jlong bufferSlot)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	frame *to = slot(&s->audio_decoder_slots, bufferSlot);
	unsigned char *data = to != NULL ? copy_bytes(env, buffer, offset, size) : NULL;
	if (data == NULL)
		return release(s, RC_BAD_ARGUMENT);
	jlong rc = frame_copy(to, data, (int)size, pts, 0) ? RC_OK : RC_NO_MEMORY;
	free(data);
	return release(s, rc);
}

JNIEXPORT jlong JNICALL JNAME(audioDecoderResetDecodedFrameState)(JNIEnv *env, jobject self, jlong id)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	s->audio_first_decoded = 0;
	return release(s, RC_OK);
}

JNIEXPORT jlong JNICALL JNAME(audioDecoderGetSampleRate)(JNIEnv *env, jobject self, jlong id, jobject sampleRate)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	set_long_field(env, sampleRate, "value", s->audio_sample_rate);
	return release(s, sampleRate != NULL ? RC_OK : RC_BAD_ARGUMENT);
}

JNIEXPORT jlong JNICALL JNAME(audioDecoderGetChannels)(JNIEnv *env, jobject self, jlong id, jobject channels)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	set_long_field(env, channels, "value", s->audio_channels);
	return release(s, channels != NULL ? RC_OK : RC_BAD_ARGUMENT);
}

JNIEXPORT jlong JNICALL JNAME(audioDecoderBuffersCreate)(JNIEnv *env, jobject self, jlong id, jlong count)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	return release(s, count > 0 && slot(&s->audio_decoder_slots, count - 1) != NULL ? RC_OK : RC_BAD_ARGUMENT);
}

/* called as (instance, block size, channels, sample rate): nothing to allocate for compressed frames */
SETTING(audioDecoderBuffersAllocate, (JNIEnv *env, jobject self, jlong id, jlong blockSize, jlong channels, jlong sampleRate), check_instance(id))

/* called as (instance, codec, implementation, encoder id) */
JNIEXPORT jlong JNICALL JNAME(audioEncoderAdd)(JNIEnv *env, jobject self, jlong id, jlong codec, jlong implementation, jobject encoder)
{
	if (encoder == NULL)
		return RC_BAD_ARGUMENT;
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	audio_encoder *encoders = s->audio_encoder_count < MAX_SLOTS ? realloc(s->audio_encoders, (s->audio_encoder_count + 1) * sizeof(audio_encoder)) : NULL;
	if (encoders == NULL)
		return release(s, RC_NO_MEMORY);
	s->audio_encoders = encoders;
	memset(&encoders[s->audio_encoder_count], 0, sizeof(audio_encoder));
	encoders[s->audio_encoder_count].codec = (int)codec;
	set_long_field(env, encoder, "value", s->audio_encoder_count++);
	return release(s, RC_OK);
}

JNIEXPORT jlong JNICALL JNAME(audioEncoderSetSampleRate)(JNIEnv *env, jobject self, jlong id, jlong encoder, jlong sampleRate)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	audio_encoder *e = find_audio_encoder(s, encoder);
	if (e == NULL || sampleRate <= 0)
		return release(s, RC_BAD_ARGUMENT);
	e->sample_rate = sampleRate;
	return release(s, RC_OK);
}

JNIEXPORT jlong JNICALL JNAME(audioEncoderSetChannels)(JNIEnv *env, jobject self, jlong id, jlong encoder, jlong channels)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	audio_encoder *e = find_audio_encoder(s, encoder);
	if (e == NULL || channels <= 0)
		return release(s, RC_BAD_ARGUMENT);
	e->channels = channels;
	return release(s, RC_OK);
}

static jlong accept_audio_encoder(jlong id, jlong encoder)
{
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	return release(s, find_audio_encoder(s, encoder) != NULL ? RC_OK : RC_BAD_ARGUMENT);
}

SETTING(audioEncoderSetQuality, (JNIEnv *env, jobject self, jlong id, jlong encoder, jdouble quality), accept_audio_encoder(id, encoder))
SETTING(audioEncoderSetBitrate, (JNIEnv *env, jobject self, jlong id, jlong encoder, jlong bitrate), accept_audio_encoder(id, encoder))
SETTING(audioEncoderSetParameterValues, (JNIEnv *env, jobject self, jlong id, jlong encoder, jobjectArray values), accept_audio_encoder(id, encoder))
SETTING(audioEncoderGetParameterValues, (JNIEnv *env, jobject self, jlong id, jlong encoder, jobjectArray values), accept_audio_encoder(id, encoder))
SETTING(audioEncoderInitialize, (JNIEnv *env, jobject self, jlong id, jlong encoder), accept_audio_encoder(id, encoder))

/* passed-through AAC carries its config in each frame's ADTS header: no header packets */
JNIEXPORT jlong JNICALL JNAME(audioEncoderGetHeaders)(JNIEnv *env, jobject self, jlong id, jlong encoder, jobject list)
{
	return list == NULL ? RC_BAD_ARGUMENT : accept_audio_encoder(id, encoder);
}

/* the frame in a decoder slot as it leaves the encoder, its timecode counted in samples (rounded up, so that
 * the worker's sample count to milliseconds gives the frame's own timecode back) */
JNIEXPORT jlong JNICALL JNAME(audioEncoderAddSampleBuffer)(JNIEnv *env, jobject self, jlong id, jlong encoder, jlong bufferSlot, jobject list)
{
	if (list == NULL)
		return RC_BAD_ARGUMENT;
	instance *s = acquire(id);
	if (s == NULL)
		return RC_BAD_INSTANCE;
	audio_encoder *e = find_audio_encoder(s, encoder);
	frame *from = e != NULL ? slot(&s->audio_decoder_slots, bufferSlot) : NULL;
	if (from == NULL)
		return release(s, RC_BAD_ARGUMENT);
	if (from->data == NULL)
		return release(s, RC_NO_FRAME);
	int adts = s->audio_codec == CODEC_AUDIO_AAC && e->codec == CODEC_AUDIO_AAC ? 7 : 0;
	int len = adts + from->len;
	jlong rate = e->sample_rate > 0 ? e->sample_rate : s->audio_sample_rate;
	jlong channels = e->channels > 0 ? e->channels : s->audio_channels;
	unsigned char *data = malloc(len > 0 ? len : 1);
	if (data == NULL)
		return release(s, RC_NO_MEMORY);
	if (adts)
	{
		int profile = s->audio_object_type > 0 ? s->audio_object_type - 1 : 1;
		data[0] = 0xff;
		data[1] = 0xf1;
		data[2] = (unsigned char)(((profile & 3) << 6) | (s->audio_rate_index << 2) | ((s->audio_channels >> 2) & 1));
		data[3] = (unsigned char)(((s->audio_channels & 3) << 6) | ((len >> 11) & 3));
		data[4] = (unsigned char)(len >> 3);
		data[5] = (unsigned char)(((len & 7) << 5) | 0x1f);
		data[6] = 0xfc;
	}
	memcpy(data + adts, from->data, from->len);
	jlong rc = add_packet(env, list, data, len, 0, (from->pts * rate + 999) / 1000, 8, 0, (int)rate, (int)channels);
	free(data);
	return release(s, rc);
}

JNIEXPORT jlong JNICALL JNAME(getLogStatements)(JNIEnv *env, jobject self, jlong id, jobject list)
{
	return list == NULL ? RC_BAD_ARGUMENT : check_instance(id);
}
