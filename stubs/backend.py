#!/usr/bin/env python3
"""Stand-in for the app's server. Usage: backend.py PORT MIN_VERSION LOG
Refuses clients older than MIN_VERSION, logs requests, keeps the model, serves upload pages, and tells what
audio it transcribes."""
import http.server, io, sys, wave

port, minimum, log = int(sys.argv[1]), sys.argv[2], sys.argv[3]
model, uploads = "none", []


class Handler(http.server.BaseHTTPRequestHandler):
    log_message = lambda *args: None

    def answer(self, note, text=""):
        open(log, "a").write(note + "\n")
        self.send_response(200)
        self.end_headers()
        self.wfile.write(text.encode())

    def do_POST(self):
        global model
        body = self.rfile.read(int(self.headers["Content-Length"]))
        kind, text = self.path[1:].split("/")[0], body.decode(errors="replace")
        if kind in ("connect", "ping"):
            old = [int(n) for n in text.split(".")] < [int(n) for n in minimum.split(".")]
            return self.answer(f"{kind} {text}", f"Version {text} is no longer served. Update to {minimum}." if old else "")
        if kind == "upload":
            uploads.append(body)
            return self.answer(f"upload {len(body)}", f"http://{self.headers['Host']}/{len(uploads)}")
        if kind == "transcribe":
            audio = wave.open(io.BytesIO(body))
            seconds = f"{audio.getnframes() / audio.getframerate():.1f} s"
            return self.answer(f"transcribe {seconds}", f"[{seconds} of audio, {model} model]")
        if kind == "model":
            model = text
        self.answer(f"{kind} {len(body) if kind == 'stream' else text}")

    def do_GET(self):
        number = int(self.path[1:])
        self.answer(f"page {number}", f"Recording {number}: {len(uploads[number - 1])} bytes of audio")


http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
