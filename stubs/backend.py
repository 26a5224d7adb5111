#!/usr/bin/env python3
"""Stand-in for the app's server. Usage: backend.py PORT MIN_VERSION OUTPUT
Refuses clients older than MIN_VERSION, appends each request to OUTPUT, keeps the model name,
stores uploads and serves a page for each, and says what audio a transcription got."""
import http.server, io, sys, wave

port, minimum, output = int(sys.argv[1]), sys.argv[2], sys.argv[3]
model, uploads = "none", []


def version(text):
    return [int(part) for part in text.split(".")]


class Handler(http.server.BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def answer(self, note, text=""):
        open(output, "a").write(note + "\n")
        self.send_response(200)
        self.end_headers()
        self.wfile.write(text.encode())

    def do_POST(self):
        global model
        body = self.rfile.read(int(self.headers["Content-Length"]))
        kind, text = self.path.split("/")[1], body.decode(errors="replace")
        if kind in ("connect", "ping"):
            refused = version(text) < version(minimum)
            return self.answer(f"{kind} {text}", f"Version {text} is no longer served. Update to {minimum}." if refused else "")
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
        self.answer(f"page {number}", f"<h1>Recording {number}</h1>{len(uploads[number - 1])} bytes of audio")


http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
