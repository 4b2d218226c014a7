/*
 * Provides the shared request machinery that API request classes run through an ApiClient:
 * executing a retrofit call with retries, parsing the JSON reply into a typed ApiResponse, and
 * turning error replies into exceptions while updating the client's counters and session.
 * executeWithRetry calls parseRawResponse, which copies session headers from the reply and hands
 * the parsed result or error body to handleResponse. handleResponse may clear login state, log in
 * again or mark the client rejected before it throws. fetchAllPages walks a paginated list through
 * the client's fetch methods until the cursor ends, a page adds nothing new, or the limit is
 * reached. Two upload routines post a media file as octet-stream bodies to the rupload endpoint
 * and use getUploadedMediaOffset to find where to resume.
 */
package app.api.request;

import com.google.gson.JsonIOException;
import com.ralnovik.instagramapi.gson.SimpleJsonDeserializer;
import com.ralnovik.instagramapi.services.exception.Instagram2FARequiredException;
import com.ralnovik.instagramapi.services.exception.InstagramApiRejectedException;
import com.ralnovik.instagramapi.services.exception.InstagramBadRequestException;
import com.ralnovik.instagramapi.services.exception.InstagramBrowserOnlyChallengeException;
import com.ralnovik.instagramapi.services.exception.InstagramException;
import com.ralnovik.instagramapi.services.exception.InstagramIdentityVerificationException;
import com.ralnovik.instagramapi.services.exception.InstagramInvalidUsernameException;
import com.ralnovik.instagramapi.services.exception.InstagramLoginRequiredException;
import com.ralnovik.instagramapi.services.exception.InstagramMediaCommentsDisabledException;
import com.ralnovik.instagramapi.services.exception.InstagramNotFoundException;
import com.ralnovik.instagramapi.services.exception.InstagramSentryBlockException;
import com.ralnovik.instagramapi.services.exception.InstagramServerErrorException;
import com.ralnovik.instagramapi.services.exception.InstagramTooManyRequestsException;
import com.ralnovik.instagramapi.services.exception.InstagramWrongPasswordException;
import com.ralnovik.instagramapi.services.exception.WeirdFacebookLoginException;

import app.api.callback.UploadCallback;
import app.api.http.util.RequestFormatter;
import app.api.model.UploadResult;
import app.api.model.upload.MediaUpload;
import app.api.model.upload.MediaUpload.UploadRequestBuilder.MediaKind;
import app.api.model.upload.MediaUpload.ShareTarget;
import app.api.model.ApiResponse;
import app.api.model.EmptyResponse;
import app.api.model.FeedResponse;
import app.api.model.MapResponse;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

abstract class ApiRequestBase {
	/**
	 * Named after the package rather than the class, so every request class in the package logs
	 * under one name.
	 */
	protected static final Logger logger = LoggerFactory.getLogger(ApiRequestBase.class.getPackage().getName());

	/**
	 * Empty read-only map, passed wherever an api call takes a second map that this code leaves
	 * empty.
	 */
	protected static final Map<String, Object> emptyMap = Collections.unmodifiableMap(new HashMap());

	public enum ListType {
		FOLLOWERS, FOLLOWEDS, USER_MEDIA, COMMENT, THREADS, PENDING_THREADS, BLOCK_LIST
	}

	/**
	 * Mutable backing map used only during class initialization; the static block fills it and
	 * then drops this reference.
	 */
	static Map<String, Object> signRequestFlags;
	/**
	 * Assigned inside the initializer, so the view wraps the same HashMap that the static block
	 * fills afterwards.
	 */
	protected static final Map<String, Object> unmodifiableFlags = Collections
			.unmodifiableMap(signRequestFlags = new HashMap<String, Object>());

	/**
	 * Relative request paths, in the form computed in executeWithRetry, for which a
	 * too-many-requests error is rethrown at once instead of retried.
	 */
	private static final Set<String> noRetryPaths = new HashSet<>(Arrays.asList("accounts/get_prefill_candidates/",
			"fb/facebook_signup/", "accounts/login/", "accounts/contact_point_prefill/"));

	static {
		// Static initializers run in textual order, so this block runs after both fields above are
		// set; nulling the reference afterwards leaves unmodifiableFlags as the only handle, and
		// the entry can no longer change.
		signRequestFlags.put("api-sign-request", 1);
		signRequestFlags = null;
	}

	/**
	 * Client whose api, session and counters every method here reads and updates.
	 */
	protected ApiClient client;

	public ApiRequestBase(ApiClient client) {
		this.client = client;
	}

	/**
	 * Asks the upload endpoint how many bytes of uploadId it already holds. Any failure or non-2xx
	 * reply gives 0, so the caller restarts from the first byte.
	 */
	private long getUploadedMediaOffset(MediaKind kind, String uploadId, Map<String, Object> params) {
		try {
			// Removes the upload-specific headers. Callers pass a copy, so their own map keeps
			// these entries for the POSTs that follow.
			params.remove("X-Entity-Length");
			params.remove("X-Entity-Name");
			params.remove("X-Entity-Type");
			params.remove("Offset");
			params.remove("Content-Type");
			params.remove("Content-Length");

			String fullUrl = new StringBuilder()
					.append("https://i.instagram.com/rupload_ig")
					.append(kind == MediaKind.PHOTO ? "photo/" : "video/").append(uploadId).toString();

			retrofit2.Response<com.google.gson.JsonElement> response = client.api.getQuery(fullUrl, params, emptyMap).execute();

			if (response.isSuccessful()) {
				// Reads the "offset" field of the JSON reply as a long; a missing field throws, is
				// caught below, and gives 0.
				return response.body().getAsJsonObject().get("offset").getAsLong();
			} else {
				@SuppressWarnings("deprecation")
				String errorString = response.errorBody().string();
				// Logs the status and at most the first 50 characters of the error body.
				logger.error(response.code() + " " + errorString.substring(0,
						Math.min(50, errorString.length())));
			}
		} catch (Exception e) {
			logger.error("error on getuploadedmediaoffset", e);
		}
		// If anything failed, start again from the beginning.
		return 0;
	}

	/**
	 * Collects items of one list type for entityId into a HashSet, page by page, so duplicates
	 * collapse. With fixedClient null, each page comes from a new ApiClient.newInstance();
	 * otherwise every page uses fixedClient. entityId must be a Long for follower, following and
	 * media lists and a String for comments.
	 */
	@SuppressWarnings("unchecked")
	protected static<E> Set<?> fetchAllPages(Object entityId, ListType type,
			int limit, String connectorId, ApiClient fixedClient) throws InstagramNotFoundException {

		ApiClient current = fixedClient;
		// multiapi is logged as true when no fixed client is given; the id is cut to 100
		// characters.
		logger.info(" get " + limit + " " + type + " of:" + entityId.toString().substring(0, Math.min(100, entityId.toString().length())) + " started. multiapi: " + (fixedClient == null));
		Set<E> items = new HashSet<>();

		// One random rank token is shared by every page of this walk.
		String rankToken = UUID.randomUUID().toString();
		try {
			// For followers, a first page from fixedClient.getFollowersPage is preloaded. Any
			// exception here, a null fixedClient included, is logged, and the walk goes on with
			// what is in the set.
			if (type == ListType.FOLLOWERS)
				items.addAll((Collection<E>) fixedClient.getFollowersPage(null, null).getItems());
		} catch (Exception e) {
			logger.error("========= THIS EXCEPTION SHOULD NEVER HAPPEN ¤ ========\n", e);
		}

		// Starts one below the size so the check for new items passes on the first pass; with an
		// empty set, -1 != 0.
		int lastListSize = items.size() - 1; // just in case: 0-0

		String nextMaxId = "";
		// The limit is checked only between pages, so it can be passed. With limit 60 and pages of
		// 50, the second page takes the set to 100 before the loop stops.
		while (nextMaxId != null && lastListSize != items.size() && items.size() < limit) {
			// Without a fixed client, each page uses a new instance.
			if (fixedClient == null)
				current = ApiClient.newInstance();
			try {
				FeedResponse<?> result = null;
				// Each branch casts entityId to the type that its fetch method takes.
				if (type == ListType.FOLLOWERS)
					result = current.fetchFollowers((Long) entityId, nextMaxId, connectorId, rankToken);
				else if (type == ListType.FOLLOWEDS)
					result = current.fetchFollowing((Long) entityId, items.size(), connectorId, rankToken);
				else if (type == ListType.USER_MEDIA)
					result = current.fetchUserMedia((Long) entityId, nextMaxId);
				else if (type == ListType.COMMENT)
					result = current.fetchComments((String) entityId, nextMaxId);
				else if (type == ListType.THREADS)
					result = current.fetchThreads(null, nextMaxId);
				else if (type == ListType.PENDING_THREADS)
					result = current.fetchPendingThreads(nextMaxId);
				else if (type == ListType.BLOCK_LIST)
					result = current.fetchBlockList(nextMaxId);

				// Pending threads and comments page by next cursor. Following lists page by a
				// numeric offset equal to the items collected so far, e.g. "50" after one page of
				// 50. All other types page by next max id.
				if (type == ListType.PENDING_THREADS || type == ListType.COMMENT)
					nextMaxId = result.getNextCursor();
				else if (type == ListType.FOLLOWEDS)
					nextMaxId = items.size() + "";
				else
					nextMaxId = result.getNextMaxId();

				// Stores the size before adding, so the loop condition can tell whether this page
				// added anything new.
				lastListSize = items.size();
				items.addAll((Collection<E>) result.getItems());

				// Block lists ignore hasMore; they stop only on a null cursor, a page with nothing
				// new, or the limit.
				if (!result.hasMore() && type != ListType.BLOCK_LIST) {
					nextMaxId = null;
				}
				logger.trace("getting all " + type + " actually: " + items.size());
			} catch (InstagramIdentityVerificationException e) {
				// The set is unchanged, so lowering lastListSize keeps it below the size and the
				// loop tries the same cursor again instead of stopping.
				lastListSize--;
			} catch (NullPointerException | InstagramMediaCommentsDisabledException e) {
				nextMaxId = null; // no more comments to get or comments disabled
			}
		}
		return items;
	}

	/**
	 * Builds the common form fields from the session: uuid, user id as a string, CSRF token and a
	 * fixed radio type. A capacity of 20 leaves room for the fields that callers add.
	 */
	protected HashMap<String, Object> buildBaseParams() {
		HashMap<String, Object> params = new HashMap<>(20);
		params.put("_uuid", client.session.getUuid());
		params.put("_uid", client.session.getUserId() + "");
		params.put("_csrftoken", client.session.getCrsfToken());
		params.put("radio_type", "mobile-lte");
		return params;
	}

	<U extends ApiResponse<T>, T> U executeWithRetry(retrofit2.Call<com.google.gson.JsonElement> call,
			boolean noRetry, Class<U> respClazz, Type type) {
		// The loop runs while retries++ < 3, so a normal call gets three attempts and a noRetry
		// call, starting at 2, gets one.
		int retries = noRetry ? 2 : 0;

		// Drops the first eight characters of the encoded path. The rest is the relative path that
		// is matched against noRetryPaths and passed to handleResponse.
		String url = call.request().url().encodedPath().substring(8);
		logger.debug(client.session + " executing: " + url);

		// Logs the full URL and, when the request has a body, its formatted parameters.
		logger.info(String.valueOf(call.request().url()) + " params: "
				+ (RequestFormatter.hasBody(call.request())
						? RequestFormatter.formatParams(call.request().body(), false)
						: ""));

		while (retries++ < 3) {
			try {
				// Retrofit executes a Call only once, so each attempt runs a fresh clone of the
				// same request. Exception types not caught below reach the caller without a retry.
				return parseRawResponse(call.clone().execute(), respClazz, type, url);
			} catch (IOException | InstagramServerErrorException
					| InstagramTooManyRequestsException e) {

				// A too-many-requests error on a path in noRetryPaths is thrown at once rather
				// than waited out.
				if (e instanceof InstagramTooManyRequestsException
						&& noRetryPaths.contains(url))
					throw (InstagramTooManyRequestsException) e;

				logger.warn("retry #" + (retries) + " " + url + " due: "
						+ e.getClass().getSimpleName());
				// The back-off grows by 5000 ms per attempt: 15000, 20000 and 25000 ms after
				// attempts 1, 2 and 3. The sleep also runs after the last failed attempt, so a
				// noRetry call waits 25000 ms before it gives up.
				long sleep = 10000 + (retries * 1000L * 5);
				try {
					Thread.sleep(sleep);
				} catch (InterruptedException ee) {
				}
			}
		}
		try {
			@SuppressWarnings("unchecked")
			U result = (U) respClazz.getConstructor().newInstance();

			// For an EmptyResponse with a data type, data is set to a placeholder from
			// createInstance, e.g. an empty ArrayList for a List type.
			if (type != null && result instanceof EmptyResponse) {
				try {
					((EmptyResponse<Object>) result).setData(createInstance(type));
				} catch (ClassNotFoundException e) {
					logger.error(e.getMessage(), e);
				}
			}

			return result;
		} catch (InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException
				| NoSuchMethodException | SecurityException e) {

			logger.error("========= THIS EXCEPTION SHOULD NEVER HAPPEN ¤ ========\n", e);
			// Used when respClazz cannot be built reflectively.
			return (U) new EmptyResponse<T>();
		}
	}

	<U extends ApiResponse<T>, T> U handleResponse(U result, boolean isOK,
			int code, String body, Class<U> clazz, String url) {
		// Counts every handled response, successful or not.
		client.requestCount++;
		if (!isOK) {
			try {
				// On error, a fresh no-arg instance replaces any result that was passed in; if it
				// cannot be built, result becomes null.
				Constructor<U> constructor = clazz.getConstructor();
				constructor.setAccessible(true);
				result = constructor.newInstance();
			} catch (InstantiationException | IllegalAccessException
					| IllegalArgumentException | InvocationTargetException
					| NoSuchMethodException | SecurityException e) {
				logger.error("class " + clazz.getName()
						+ " doesn't have a default constructor");
				logger.error("========= THIS EXCEPTION SHOULD NEVER HAPPEN ¤ ========\n",
						e);
				result = null;
			}

			// Maps the body, status and path to a typed InstagramException; its subclass picks the
			// branch below.
			InstagramException exception = InstagramException.fromResponse(body, code,
					url, this.client);
			// Records the failure on the client. errorCount and badRequestCount are reset only by
			// a successful response further down.
			client.errorCount += 1;
			client.lastError = exception;
			client.lastErrorTime = System.currentTimeMillis();

			logger.error("handling error: "
					+ body.substring(0, Math.min(body.length(), 250)));

			if (exception instanceof InstagramBadRequestException) {
				// Bad requests return the empty result until badRequestCount had already reached
				// 15; counting from 0, the 16th in a row throws.
				if (client.badRequestCount++ >= 15) {
					logger.error("too many bad requests, suspending API "
							+ client.session.toString());
					throw exception;
				}
				return result;
			} else if (exception instanceof InstagramIdentityVerificationException) {
				// A verification error on a challenge/ path is raised as a browser-only challenge
				// rather than resolved here.
				if (url.startsWith("challenge/")) {
					throw InstagramBrowserOnlyChallengeException.create(body, code,
							this.client);
				} else {
					InstagramIdentityVerificationException identityException = (InstagramIdentityVerificationException) exception;
					String challengeUrlJson = null;

					try {
						// Challenge details are fetched only when the body names a checkpoint
						// challenge and has an api_path. A checkpoint_url without api_path is only
						// logged.
						if (body.contains("checkpoint_challenge_required")
								&& body.contains("api_path")) {

							com.google.gson.JsonObject challengeJson = (com.google.gson.JsonObject) com.google.gson.JsonParser.parseString(body)
									.getAsJsonObject().get("challenge");

							try {
								// api_path begins with "/", which substring(1) drops before the
								// client is asked for the challenge and its context.
								identityException.setChallenge(client.getChallenge(
										challengeJson.get("api_path").getAsString()
												.substring(1),
										challengeJson.get("challenge_context")
												.getAsString()));
							} catch (JsonIOException | InstagramBrowserOnlyChallengeException e) {
								// These two types pass straight through. Any other failure while
								// fetching details is logged, and parsing goes on.
								throw e;
							} catch (Exception e) {
								logger.error("error on get challange details: "
										+ challengeUrlJson + "   "
										+ e.getMessage(), e);
							}

							// When the fetched challenge has no user id, the id and the key are
							// taken from api_path.
							if (identityException.getChallenge().getUserId() == 0) {
								// api_path: /challenge/{user_id}/{key}/
								String[] pieces = challengeJson.get("api_path").getAsString()
										.split("/");
								// The leading "/" gives an empty first piece and split drops the
								// trailing empty one. "/challenge/123/abc/" becomes ["",
								// "challenge", "123", "abc"], so pieces[2] is 123 and pieces[3] is
								// "abc".
								if (pieces.length == 4) {
									identityException.getChallenge()
											.setUserId(Long.parseLong(pieces[2]));
									identityException.getChallenge().setChallengeKey(pieces[3]);
								}
							}

						} else if (body.contains("checkpoint_url")
								&& !body.contains("api_path")) {

							logger.error("========= THIS EXCEPTION SHOULD NEVER HAPPEN ¤ ========\n");
							logger.error(body);
						}
					} catch (JsonIOException | InstagramBrowserOnlyChallengeException e) {
						// The same two types are rethrown from the outer parse; other parse errors
						// are logged, and the identity exception is still thrown below.
						throw e;
					} catch (Exception e) {
						logger.error(
								"error on pasing challenge: " + body
										+ "  " + e.getMessage(),
								e);
					}

					// Only a challenge whose action is "close" leaves the client unmarked; the
					// exception is thrown in both cases.
					if (!"close"
							.equals(identityException.getChallenge().getAction())) {
						this.client.markRejected(true, identityException);
					} else {
						logger.warn("challenge returned action:close");
					}

					throw identityException;
				}
			} else if (exception instanceof InstagramLoginRequiredException) {
				// Login state is cleared first, so the cases rethrown below also leave the client
				// logged out.
				client.clearLoginState();
				// On login, one-tap login, signup and current-user paths, the error is rethrown as
				// is instead of starting a re-login.
				if (url.endsWith("accounts/login/")
						|| url.endsWith("accounts/one_tap_app_login/")
						|| url.endsWith("fb/facebook_signup/")
						|| url.endsWith("accounts/current_user/"))
					throw exception;

				try {
					// After a successful re-login, the request is not redone here. An exception
					// built from status 500 is thrown, so a caller that retries server errors, as
					// executeWithRetry does for InstagramServerErrorException, can send the
					// request again.
					this.client.relogin(false, null);
					throw InstagramException.fromResponse("force executor to re-send request",
							500, url, this.client);
				} catch (InstagramSentryBlockException
						| InstagramInvalidUsernameException
						| InstagramWrongPasswordException
						| InstagramIdentityVerificationException
						| Instagram2FARequiredException
						| WeirdFacebookLoginException e) {
					// A re-login that fails with one of these types clears the whole session state
					// before the exception is rethrown.
					this.client.clearSessionState();
					logger.error("fatal error on automatic re-login: "
							+ e.getClass().getSimpleName(), e);
					throw e;
				}
			} else if (exception instanceof InstagramApiRejectedException) {
				// Rejected API errors mark the client rejected before the exception reaches the
				// caller.
				client.markRejected(true, exception);
				throw exception;
			}
			throw exception;
		}
		logger.info("handling response: " + body);
		// A success resets both error counters, so the bad-request threshold counts consecutive
		// failures.
		client.errorCount = 0;
		client.badRequestCount = 0;
		// A null result is logged with a stack trace, except for paths ending in topical_explore/
		// or news/inbox/; null is still returned.
		if (result == null && !url.endsWith("topical_explore/") && !url.endsWith("news/inbox/")) {
			logger.error("null response for: " + url + " response: " + body, new RuntimeException());
		}
		return result;
	}

	/**
	 * Copies session headers from the response and parses a successful body into clazz,
	 * parameterized by type when one is given. On failure it reads the error body instead; both
	 * cases go to handleResponse, which may throw.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	<U extends ApiResponse<T>, T> U parseRawResponse(retrofit2.Response<com.google.gson.JsonElement> response, Class<U> clazz ,
			Type type, String url) {

		String body = "";
		// Each header whose name starts with "ig-set-", in any case, is stored without that
		// 7-character prefix, so "ig-set-authorization" becomes "authorization"; the rest of the
		// name keeps its case.
		if (response.headers() != null) {
			Map<String, String> headers = new HashMap<>();
			for (kotlin.Pair<? extends String, ? extends String> h : response.headers()) {
				if (h.getFirst().toLowerCase().startsWith("ig-set-")) {
					headers.put(h.getFirst().substring(7), h.getSecond());
				}
			}

			// "X-IG-set-WWW-Claim" does not start with "ig-set-", so it is read separately and
			// stored as "X-IG-WWW-Claim", keeping only its first value.
			List<String> claims = response.headers().values("X-IG-set-WWW-Claim");

			if (claims != null && !claims.isEmpty())
				headers.put("X-IG-WWW-Claim", claims.get(0));

			// The map reaches the session on every response that carries headers, even when no
			// header matched.
			client.session.setHeaders(headers);
		}

		U result = null;

		if (response.isSuccessful()) {
			// The body is already a parsed JsonElement; toString turns it back into JSON text for
			// gson and for logging.
			body = response.body().toString();

			if (MapResponse.class == clazz) {
				result = (U) new MapResponse(SimpleJsonDeserializer.getGson().fromJson(body, Map.class));
			} else if (type != null && clazz.getTypeParameters().length > 0 && ApiResponse.class.isAssignableFrom(clazz)) {
				result = (U) SimpleJsonDeserializer.getResponseGson().fromJson(body,
						com.google.gson.reflect.TypeToken.getParameterized(clazz, type).getType());
			} else {
				result = (U) SimpleJsonDeserializer.getResponseGson().fromJson(body,
						clazz);
			}
		} else {
			// On failure the error body is handed to handleResponse. If reading fails, body
			// stays "".
			try {
				// Reads the error body fully and closes it to release the connection.
				body = response.errorBody().string();
				response.errorBody().close();
			} catch (IOException e) {
			}
		}

		// handleResponse receives the parsed result (null on failure), the status and the raw body
		// text.
		return handleResponse(result, response.isSuccessful(), response.code(), body, clazz, url);
	}

	/**
	 * Builds a default data value: a no-arg instance of a concrete class, Boolean.FALSE, or an
	 * empty HashMap, ArrayList or HashSet for those interfaces.
	 */
	private static Object createInstance(Type type)
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException,
			InvocationTargetException {
		Object result = null;

		// A generic type falls back to its raw class, e.g. List<User> to List.
		if (type instanceof ParameterizedType)
			type = ((ParameterizedType) type).getRawType();

		// Class.toString starts with "class " or "interface ", so the text after the first space
		// is the class name: "interface java.util.List" gives "java.util.List".
		Class<?> clazz = Class.forName(type.toString()
				.substring(type.toString().indexOf(' ') + 1));

		if (!clazz.isInterface()) {
			// Boolean has no no-arg constructor, so it gets FALSE.
			if (Boolean.class.isAssignableFrom(clazz)) {
				result = Boolean.FALSE;
			} else {
				result = clazz.getConstructor().newInstance();
			}
		} else if (Map.class.isAssignableFrom(clazz)) {
			result = new HashMap<>();
		} else if (List.class.isAssignableFrom(clazz)) {
			result = new ArrayList<>();
		} else if (Set.class.isAssignableFrom(clazz)) {
			result = new HashSet<>();
		} else {
			logger.error(
					"forgot to register new interfacetype in");
			logger.error("========= THIS EXCEPTION SHOULD NEVER HAPPEN ¤ ========\n",
					new RuntimeException());
			// Any other interface gets a plain Object, which does not implement that interface.
			result = new Object();
		}
		return result;
	}

	/**
	 * Sends the file in chunks, going on from the offset that the server reports.
	 */
	@Deprecated
	protected Map<String, Object> uploadChunkedMedia(File file, MediaUpload media,
			long uploadId, String sessionId, UploadCallback<UploadResult, Exception> callback)
			throws IOException {

		if (sessionId == null)
			sessionId = UUID.randomUUID().toString();

		// The name joins a dash-free random UUID, "-0-", the file length and two timestamps. It
		// names the entity on the server and ends the upload URL.
		String uploadName = UUID.randomUUID().toString().replace("-", "") + "-0-" + file.length()
				+ "-" + System.currentTimeMillis() + "-" + System.currentTimeMillis();

		// Each chunk is at most 4194304 bytes, or the whole file if the file is smaller; a 10 MiB
		// file goes as 4, 4 and 2 MiB.
		int CHUNK_SIZE = (int) Math.min(4194304L, file.length());

		String fullUrl = "https://i.instagram.com/rupload_ig" + (media.kind == MediaKind.PHOTO ? "photo/" : "video/")
				+ uploadName;

		Map<String, Object> params = new HashMap<>();
		params.put("X-Entity-Length", file.length());
		params.put("X-Entity-Name", uploadName);

		if (media.kind == MediaKind.VIDEO) {
			// Video metadata goes as JSON in X-Instagram-Rupload-Params, with dimensions, duration
			// and upload id as strings.
			Map<String, Object> uploadParams = new HashMap<>();
			uploadParams.put("upload_media_height", media.height + "");
			uploadParams.put("extract_cover_frame", "1");
			uploadParams.put("xsharing_user_ids", "[]");
			uploadParams.put("upload_media_width", media.width + "");
			uploadParams.put("for_direct_story", "1");
			uploadParams.put("upload_media_duration_ms", media.durationMs + "");
			uploadParams.put("content_tags", "use_default_cover");
			uploadParams.put("upload_id", uploadId + "");
			uploadParams.put("for_album", "1");
			uploadParams.put("retry_context",
					"{\\\"num_reupload\\\":0,\\\"num_step_auto_retry\\\":0,\\\"num_step_manual_retry\\\":0}");
			uploadParams.put("media_type", "2");

			params.put("X-Instagram-Rupload-Params", SimpleJsonDeserializer.getGson().toJson(uploadParams));

			// The entity type comes from the file extension, so "clip.mp4" gives "video/mp4"; a
			// name with no dot uses the whole name.
			String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1);
			params.put("X-Entity-Type", "video/" + ext);
			params.put("X_fb_video_waterfall_id", uploadId + "_HEX_" + "Mixed_0");
			params.put("Segment-Type", 3);
		} else {
			params.put("X-Instagram-Rupload-Params", "{\"upload_id\":\"" + uploadId
							+ "\",\"media_type\":\"1\",\"retry_context\":\"{\\\"num_reupload\\\":0,\\\"num_step_auto_retry\\\":0,\\\"num_step_manual_retry\\\":0}\",\"image_compression\":\"{\\\"lib_name\\\":\\\"moz\\\",\\\"lib_version\\\":\\\"3.1.m\\\",\\\"quality\\\":\\\"80\\\"}\",\"xsharing_user_ids\":\"[]\"}");
			params.put("X-Entity-Type",
					"image/" + file.getName().substring(file.getName().lastIndexOf('.') + 1));
		}

		params.put("Content-Type", "application/octet-stream");

		// A copy is passed, so the removals inside do not touch params; a failed query gives 0,
		// and the upload starts from the first byte.
		long offset = getUploadedMediaOffset(media.kind, uploadName, new HashMap<>(params));
		params.put("Offset", offset);

		logger.debug("uploadig media: " + file.getName() + " Total size: " + file.length());
		byte[] buffer = new byte[CHUNK_SIZE];
		FileInputStream fileInputStream = new FileInputStream(file);
		// Moves the file position to the server's offset, so the first read continues where the
		// stored bytes end.
		fileInputStream.skip(offset);
		boolean uploadSuccess = false;
		// The offset grows by CHUNK_SIZE per chunk, so a short last chunk pushes it past the
		// length and ends the loop. For 10 MiB the offsets run 0, 4194304, 8388608, then 12582912.
		while (offset < file.length()) {
			int read = fileInputStream.read(buffer);
			uploadSuccess = false;
			// Only the first read bytes of the buffer form the body, so a short last chunk sends
			// no leftover bytes from the chunk before it.
			RequestBody mediaBody = RequestBody.create(buffer,
					MediaType.get("application/octet-stream"), 0, read);
			while (!uploadSuccess) {
				try {
					// The Offset header is set to this chunk's start before each POST.
					params.put("Offset", offset);
					@SuppressWarnings("deprecation")
					retrofit2.Response<ResponseBody> uploadResult = client.api.postBody(
							fullUrl, params, emptyMap, mediaBody).execute();

					// Retrofit leaves body() null for non-2xx replies, so null means the chunk was
					// refused.
					if (uploadResult.body() != null) {
						uploadSuccess = true;
						logger.debug(uploadResult.body().string());
						uploadResult.body().close();
						if (callback != null)
							callback.onBytesSent(offset);
						offset += CHUNK_SIZE;
					} else {
						@SuppressWarnings("deprecation")
						String errorMedia = uploadResult.errorBody().string();
						uploadResult.errorBody().close();
						logger.error(errorMedia.substring(0, Math.min(50, errorMedia.length())),
								new IOException());
						// The stream is closed on every failure path before the throw, and any
						// callback gets the error first.
						fileInputStream.close();
						if (callback != null)
							callback.onError(new IOException(errorMedia));
						throw new IOException(errorMedia);
					}
				} catch (SocketException | SocketTimeoutException e) {
					// Socket errors are logged with the chunk size and rethrown without a retry.
					logger.error("unnable to stabilish connection for transfering the media. this is probably due a bigger chunk than allowed by network. chunk size: "
							+ CHUNK_SIZE, e);
					fileInputStream.close();
					throw e;
				} catch (IOException e) {
					logger.error(e.getMessage());
					logger.error("========= THIS EXCEPTION SHOULD NEVER HAPPEN ¤ ========\n", e);
					fileInputStream.close();
					throw e;
				}
			}
		}

		fileInputStream.close();

		// Returns the header map, with Offset holding the last value that was put.
		return params;
	}
	
	/**
	 * Uploads a file in one POST to the rupload endpoint, with its name and waterfall id chosen by
	 * share target, and returns the headers it sent. Videos first ask the server for a resume
	 * offset.
	 */
	protected Map<String, Object> uploadSingleSegmentMedia(File file, MediaUpload media, long uploadId,
			String sessionId, UploadCallback<UploadResult, Exception> callback) throws IOException {

		// The segment id is uploadId, "_", the upper-case hex of uploadId × 10, then "_Mixed_0";
		// uploadId 1 gives "1_A_Mixed_0".
		String segmentId = uploadId + "_" + Long.toHexString(uploadId * 10).toUpperCase() + "_Mixed_0",
				waterfallId;

		// Stories use the segment id as the waterfall id; other targets use sessionId, or a random
		// UUID when sessionId is null.
		waterfallId = media.target == ShareTarget.STORY ? segmentId
				: sessionId == null ? UUID.randomUUID().toString() : sessionId;

		// For uploadId 510000000123 this gives "12300_0_" followed by the file's hashCode.
		String mediaEntityId = ((uploadId - 510000000000L) * 100) + "_0_" + file.hashCode();

		// Stories use a random-UUID name instead, with the length and both timestamps joined
		// without separators.
		if (media.target == ShareTarget.STORY)
			mediaEntityId = UUID.randomUUID().toString().replace("-", "") + "-0-" + file.length()
					+ System.currentTimeMillis() + System.currentTimeMillis();

		int CHUNK_SIZE = (int) Math.min(4194304L, file.length());

		String fullUrl = "https://i.instagram.com/rupload_ig" + (media.kind == MediaKind.PHOTO ? "photo/" : "video/")
				+ mediaEntityId;

		Map<String, Object> params = new HashMap<>();
		params.put("X-Entity-Length", file.length());
		params.put("X-Entity-Name", mediaEntityId);

		Map<String, Object> uploadParams = new HashMap<>();
		if (media.kind == MediaKind.VIDEO) {
			uploadParams.put("upload_media_height", media.height + "");
			uploadParams.put("xsharing_user_ids", "[]");
			uploadParams.put("upload_media_width", media.width + "");
			uploadParams.put("upload_media_duration_ms", media.durationMs + "");
			uploadParams.put("upload_id", uploadId + "");
			uploadParams.put("retry_context", "{\"num_reupload\":0,\"num_step_auto_retry\":0,\"num_step_manual_retry\":0}");
			uploadParams.put("media_type", "2"); // "VIDEO"
			// Story videos carry two extra flags in the rupload params.
			if (media.target == ShareTarget.STORY) {
				uploadParams.put("for_album", "1");
				uploadParams.put("for_direct_story", "1");
			}

			String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1);
			params.put("X-Entity-Type", "video/" + ext);
		} else {
			uploadParams.put("upload_id", uploadId + "");
			uploadParams.put("media_type", "1"); // "PHOTO"
			uploadParams.put("retry_context", "{\"num_reupload\":0,\"num_step_auto_retry\":0,\"num_step_manual_retry\":0}");
			uploadParams.put("xsharing_user_ids", "[]");
			uploadParams.put("image_compression", "{\"lib_name\":\"moz\",\"lib_version\":\"3.1.m\",\"quality\":\"70\",\"ssim\":0.9996576905250549}");

			// Only "jpg", in any case, maps to image/jpeg; every other extension, "jpeg" included,
			// is sent as image/png.
			String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
			ext = (ext.equals("jpg") ? "jpeg" : "png");
			params.put("X-Entity-Type", "image/" + ext);
		}

		params.put("X-Instagram-Rupload-Params", SimpleJsonDeserializer.getGson().toJson(uploadParams));
		params.put("X_fb_video_waterfall_id", waterfallId);
		params.put("Content-Type", "application/octet-stream");

		long offset = 0;
		// Only videos ask the server for a resume offset; photos always send from byte 0.
		if (media.kind == MediaKind.VIDEO) {
			offset = getUploadedMediaOffset(MediaKind.VIDEO, mediaEntityId, new HashMap<>(params));
		}

		params.put("Offset", offset);

		logger.debug("uploadig single segment media: " + file.getName() + " Total size: " + file.length());
		byte[] buffer = new byte[CHUNK_SIZE];
		FileInputStream fileInputStream = new FileInputStream(file);
		// A single read fills the buffer; the body this method sends is its part from offset on.
		int read = fileInputStream.read(buffer);

		boolean uploadSuccess = false;
		// The body is buffer[offset, read), so a resumed video sends only bytes past the server's
		// offset, and at most 4194304 bytes of the file are read.
		RequestBody mediaBody = RequestBody.create(buffer, MediaType.get("application/octet-stream"), (int) offset, read - (int) offset);

		// Every failure throws, so the loop ends after the first POST either way.
		while (!uploadSuccess) {
			try {
				params.put("Offset", offset);
				retrofit2.Response<ResponseBody> uploadResult = client.api.postBody(
						fullUrl, params, emptyMap, mediaBody).execute();
				// A null body means a non-2xx reply, which is handled as an error.
				if (uploadResult.body() != null) {
					logger.debug("uploading status: " + uploadResult.body().string());
					uploadResult.body().close();
					uploadSuccess = true;
					if (callback != null)
						callback.onBytesSent(offset);
					offset += CHUNK_SIZE;
				} else {
					@SuppressWarnings("deprecation")
					String errorMedia = uploadResult.errorBody().string();
					uploadResult.errorBody().close();
					logger.error("uploading error: " + errorMedia.substring(0,
							Math.min(50, errorMedia.length())), new IOException(errorMedia));
					fileInputStream.close();
					if (callback != null)
						callback.onError(new IOException(errorMedia));
					throw new IOException(errorMedia);
				}
			} catch (SocketException | SocketTimeoutException e) {
				// Connection failures are logged with the chunk size and rethrown after the stream
				// is closed.
				logger.error("unnable to stabilish connection for transfering the media. this is probably due a bigger chunk than allowed by network. chunk size: "
						+ CHUNK_SIZE, e);
				fileInputStream.close();
				throw e;
			} catch (IOException e) {
				logger.error("========= THIS EXCEPTION SHOULD NEVER HAPPEN ¤ ========\n", e);
				fileInputStream.close();
				throw e;
			}
		}

		fileInputStream.close();

		// Offset in the returned map is the start offset that was used for the POST.
		return params;
	}
}
