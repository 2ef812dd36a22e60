// Stand-in for https://chat-service.example/rest/chatbot (and /reset, /fault): the AI compliance advisor.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Chat implements HttpHandler {
    // keyword, answer
    static final String[][] ANSWERS = {
            {"lctr", "A Large Cash Transaction Report (LCTR) is required when you receive CAD 10,000 or more in cash in one transaction, or in several transactions within 24 hours for the same person or entity. Submit it to FINTRAC within 15 calendar days."},
            {"large cash", "A Large Cash Transaction Report (LCTR) is required when you receive CAD 10,000 or more in cash in one transaction, or in several transactions within 24 hours for the same person or entity. Submit it to FINTRAC within 15 calendar days."},
            {"eft", "An Electronic Funds Transfer Report (EFTR) is required when you send or receive an international transfer of CAD 10,000 or more, in one transaction or in several within 24 hours. Submit it within 5 working days."},
            {"str", "Submit a Suspicious Transaction Report (STR) as soon as practicable once you have reasonable grounds to suspect that a transaction is related to money laundering or terrorist financing. There is no minimum amount."},
            {"suspicious", "Submit a Suspicious Transaction Report (STR) as soon as practicable once you have reasonable grounds to suspect that a transaction is related to money laundering or terrorist financing. There is no minimum amount."},
            {"sanction", "Check every client against the sanction lists before the transaction, and again when the lists change. If a client matches, do not carry out the transaction and contact the RCMP and CSIS."},
            {"record", "Keep your records for at least five years from the day they were created."},
    };

    final AtomicInteger remaining = new AtomicInteger(50);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> request = Json.read(exchange);
        switch (path) {
            case "/rest/chatbot" -> {
                String message = Json.str(request, "message").trim();
                if (message.isEmpty()) {
                    Json.send(exchange, 400, Json.status("error", "The message is empty."));
                    return;
                }
                if (remaining.get() <= 0) {
                    Json.send(exchange, 200, Json.status("error", "You have used all of today's questions."));
                    return;
                }
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("reply", reply(message));
                Map<String, Object> answer = Json.status("success", null);
                answer.put("result", result);
                answer.put("remaining", remaining.decrementAndGet());
                Json.send(exchange, 200, answer);
            }
            case "/rest/chatbot/reset", "/rest/chatbot/fault" -> Json.send(exchange, 200, Json.status("success", null));
            default -> Json.send(exchange, 404, Json.status("error", "Not found"));
        }
    }

    static String reply(String message) {
        String text = " " + message.toLowerCase().replaceAll("[^a-z0-9]+", " ") + " ";
        for (String[] answer : ANSWERS) {
            if (text.contains(" " + answer[0])) {
                return answer[1];
            }
        }
        return "(Stand-in advisor) You asked: \"" + message + "\". I can answer questions about LCTR, EFT reports, STR, sanctions and record keeping.";
    }
}
