/*
 * Stand-in for the app's own server (not available): the endpoints under /rest/ that
 * com.velvador.android.http.UserRequest calls, with the data kept in memory. Requests are the
 * JSON of a SecurityDTO whose infoField holds the JSON of a DTO; answers are a ResultBlockDTO
 * (status 1 success, -1 failure with resultDTO.messageEnum); the password reset's token request
 * comes as query fields, its change as those fields' JSON in the body. Sign-in is a plain stand-in.
 * Run it with: java -cp <classes>:<fastjson.jar> server.MinfoServer [port]  (default 8080).
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velvador.android.dto.MessageEnum;
import com.velvador.android.dto.ResultBlockDTO;
import com.velvador.android.dto.ResultDTO;
import com.velvador.android.dto.SecurityDTO;
import com.velvador.minfo.dto.ClientUpdateDTO;
import com.velvador.minfo.dto.ConfigDTO;
import com.velvador.minfo.dto.FeedbackAnswerDTO;
import com.velvador.minfo.dto.FeedbackDTO;
import com.velvador.minfo.dto.UserDTO;
import com.velvador.minfo.dto.UserStateEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MinfoServer {

	/** The user name of the app team's answers. */
	public static final String MANAGER = "manager";

	private HttpServer http;

	private ClientUpdateDTO latestVersion;

	private List<ConfigDTO> configs = new ArrayList<ConfigDTO>();

	private final List<FeedbackDTO> feedbacks = new ArrayList<FeedbackDTO>();

	private final Map<String, UserDTO> users = new HashMap<String, UserDTO>();

	private final Map<String, String> resetTokens = new HashMap<String, String>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		new MinfoServer().start(port);
		System.out.println("minfo stand-in server on http://127.0.0.1:" + port);
	}

	/** Listens on the loopback port; the data stays across stop() and start(). */
	public synchronized void start(int port) throws IOException {
		if (http != null) {
			return;
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/rest/", this::handle);
		http.start();
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	/** The version checkupdate offers to clients with a lower versionCode; null offers none. */
	public synchronized void setLatestVersion(ClientUpdateDTO latestVersion) {
		this.latestVersion = latestVersion;
	}

	/** The list getconfig answers. */
	public synchronized void setConfigs(List<ConfigDTO> configs) {
		this.configs = new ArrayList<ConfigDTO>(configs);
	}

	/** The feedback threads received, oldest first, each with its answers. */
	public synchronized List<FeedbackDTO> getFeedbacks() {
		return new ArrayList<FeedbackDTO>(feedbacks);
	}

	/** The app team answers a feedback thread. */
	public synchronized void addManagerAnswer(int feedbackId, String answer) {
		FeedbackAnswerDTO answerDTO = new FeedbackAnswerDTO();
		answerDTO.setFeedbackId(feedbackId);
		answerDTO.setUsername(MANAGER);
		answerDTO.setAnswer(answer);
		answerDTO.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		findFeedback(feedbackId).getFeedbackAnswerDTOs().add(answerDTO);
	}

	/** The token a password reset request "mailed" to that user, or null. */
	public synchronized String getResetToken(String userName) {
		return resetTokens.get(userName);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring("/rest/".length()).replace(".do", "");
		ResultBlockDTO result;
		try {
			synchronized (this) {
				if ("GET".equals(exchange.getRequestMethod())) {
					result = "changepasswd".equals(name) ? null : answerGet(name, query(exchange.getRequestURI().getRawQuery()));
				} else if ("changepasswd".equals(name)) {
					// the new password and the token come in the body, never in the address
					result = answerGet(name, JSON.parseObject(readBody(exchange.getRequestBody()),
							new TypeReference<Map<String, String>>() {}));
				} else {
					SecurityDTO request = JSON.parseObject(readBody(exchange.getRequestBody()), SecurityDTO.class);
					result = answerPost(name, request);
				}
			}
		} catch (RuntimeException e) {
			result = failure(MessageEnum.RECEIVE_NULL.name());
		}
		if (result == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = JSON.toJSONString(result).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private ResultBlockDTO answerPost(String name, SecurityDTO request) {
		String info = request.getInfoField() == null ? "" : request.getInfoField().toString();
		if ("checkupdate".equals(name)) {
			ClientUpdateDTO client = JSON.parseObject(info, ClientUpdateDTO.class);
			if (latestVersion != null && latestVersion.getVersionCode() > client.getVersionCode()) {
				return success(null, latestVersion);
			}
			return failure(MessageEnum.NO_NEW_VERSION.name());
		} else if ("getconfig".equals(name)) {
			return success(null, configs);
		} else if ("addfeedback".equals(name)) {
			FeedbackDTO feedback = JSON.parseObject(info, FeedbackDTO.class);
			feedback.setFeedbackId(feedbacks.size() + 1);
			feedback.setFeedbackAnswerDTOs(new ArrayList<FeedbackAnswerDTO>());
			feedbacks.add(feedback);
			return success(String.valueOf(feedback.getFeedbackId()), null);
		} else if ("answer2manager".equals(name)) {
			FeedbackAnswerDTO answer = JSON.parseObject(info, FeedbackAnswerDTO.class);
			FeedbackDTO feedback = findFeedback(answer.getFeedbackId());
			if (feedback == null) {
				return failure(MessageEnum.UN_EXIST.name());
			}
			feedback.getFeedbackAnswerDTOs().add(answer);
			return success(null, null);
		} else if ("myfeedbacks".equals(name)) {
			FeedbackDTO who = JSON.parseObject(info, FeedbackDTO.class);
			List<FeedbackDTO> mine = new ArrayList<FeedbackDTO>();
			for (FeedbackDTO feedback : feedbacks) {
				if (feedback.getUsername() != null && feedback.getUsername().equals(who.getUsername())) {
					mine.add(0, feedback); // newest thread first: the client goes on in it
				}
			}
			return success(null, mine);
		} else if ("register".equals(name)) {
			UserDTO user = JSON.parseObject(info, UserDTO.class);
			if (user.getUserName() == null || user.getPassword() == null) {
				return failure(UserStateEnum.NAME_PASS_NULL.name());
			}
			if (users.containsKey(user.getUserName())) {
				return failure(UserStateEnum.EXISTED.name());
			}
			users.put(user.getUserName(), user);
			return success(null, user);
		} else if ("login".equals(name)) {
			UserDTO login = JSON.parseObject(info, UserDTO.class);
			UserDTO user = users.get(login.getUserName());
			if (user == null) {
				return failure(MessageEnum.USER_UNEXISTS.name());
			}
			if (!user.getPassword().equals(login.getPassword())) {
				return failure(MessageEnum.RESPONSE_FAIL.name());
			}
			return success(null, user);
		} else if ("modifypassword".equals(name)) {
			UserDTO change = JSON.parseObject(info, UserDTO.class);
			UserDTO user = users.get(change.getUserName());
			if (user == null) {
				return failure(MessageEnum.USER_UNEXISTS.name());
			}
			user.setPassword(change.getPassword());
			return success(null, null);
		}
		return null;
	}

	private ResultBlockDTO answerGet(String name, Map<String, String> params) {
		String userName = params.get("username");
		if ("lunchchangepasswdv1".equals(name)) {
			if (!users.containsKey(userName)) {
				return failure(MessageEnum.USER_UNEXISTS.name());
			}
			resetTokens.put(userName, UUID.randomUUID().toString().substring(0, 6));
			return success(null, null);
		} else if ("changepasswd".equals(name)) {
			String token = params.get("token");
			if (token == null || !token.equals(resetTokens.get(userName))) {
				return failure(MessageEnum.RECEIVE_NULL.name());
			}
			users.get(userName).setPassword(params.get("newPassword"));
			resetTokens.remove(userName);
			return success(null, null);
		}
		return null;
	}

	private FeedbackDTO findFeedback(int feedbackId) {
		for (FeedbackDTO feedback : feedbacks) {
			if (feedback.getFeedbackId() == feedbackId) {
				return feedback;
			}
		}
		return null;
	}

	private static ResultBlockDTO success(String comment, Object resultField) {
		ResultBlockDTO result = new ResultBlockDTO();
		result.setStatus(1);
		result.setResultDTO(new ResultDTO(true, comment, MessageEnum.RESPONSE_OK.name()));
		result.setResultField(resultField);
		return result;
	}

	private static ResultBlockDTO failure(String messageEnum) {
		ResultBlockDTO result = new ResultBlockDTO();
		result.setStatus(-1);
		result.setResultDTO(new ResultDTO(false, null, messageEnum));
		return result;
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			body.write(buffer, 0, n);
		}
		return body.toString("UTF-8");
	}
}
