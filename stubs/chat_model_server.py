#!/usr/bin/env python3
"""Stand-in for the chat model: a plain OpenAI-compatible chat-completions server on 127.0.0.1.

The app's own provider (OkHttp) talks to it when the settings' provider baseUrl points here,
e.g. http://127.0.0.1:8765/v1. Each POST .../chat/completions is answered with the NEXT reply
from the replies file the person running it gives (a JSON list of strings, or else one reply per
line), whole or, when the request says "stream": true, as SSE `data:` lines ending with
`data: [DONE]`. No reply is built in: when the file runs out the server answers HTTP 503.
Every request body is appended as one JSON line to the log file.

    python3 stubs/chat_model_server.py --replies replies.txt [--port 8765] [--log requests.jsonl]
"""
import argparse
import json
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def load_replies(path):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    if text.lstrip().startswith("["):
        return [str(r) for r in json.loads(text)]
    return [line for line in text.splitlines() if line.strip()]


def make_handler(replies, log_path):
    lock = threading.Lock()

    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            try:
                body = json.loads(raw or b"{}")
            except ValueError:
                body = {"unparsed": raw.decode("utf-8", "replace")}
            with lock:
                with open(log_path, "a", encoding="utf-8") as log:
                    log.write(json.dumps({"path": self.path, "body": body}, ensure_ascii=False) + "\n")
                reply = replies.pop(0) if replies else None
            if not self.path.rstrip("/").endswith("/chat/completions"):
                return self.send_json(404, {"error": {"message": "only /chat/completions is served"}})
            if reply is None:
                return self.send_json(503, {"error": {"message": "no replies left in the replies file"}})
            model = body.get("model", "")
            if body.get("stream"):
                self.send_response(200)
                self.send_header("Content-Type", "text/event-stream")
                self.send_header("Connection", "close")
                self.end_headers()
                # A few pieces, so the client sees real deltas.
                size = max(1, len(reply) // 4)
                pieces = [reply[i:i + size] for i in range(0, len(reply), size)] or [""]
                for piece in pieces:
                    self.send_event(chunk(model, "delta", {"role": "assistant", "content": piece}, None))
                self.send_event(chunk(model, "delta", {}, "stop"))
                self.wfile.write(b"data: [DONE]\n\n")
                self.wfile.flush()
                self.close_connection = True
            else:
                self.send_json(200, chunk(model, "message", {"role": "assistant", "content": reply}, "stop"))

        def send_event(self, payload):
            self.wfile.write(("data: " + json.dumps(payload, ensure_ascii=False) + "\n\n").encode("utf-8"))
            self.wfile.flush()

        def send_json(self, code, payload):
            data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    return Handler


def chunk(model, key, content, finish_reason):
    return {
        "id": "stand-in-%d" % int(time.time() * 1000),
        "object": "chat.completion.chunk" if key == "delta" else "chat.completion",
        "model": model,
        "choices": [{"index": 0, key: content, "finish_reason": finish_reason}],
    }


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--replies", required=True, help="JSON list of replies, or one reply per line")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--log", default="requests.jsonl", help="each request is appended here")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(load_replies(args.replies), args.log))
    print("chat-model stand-in on http://127.0.0.1:%d/v1" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
