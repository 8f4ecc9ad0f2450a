#!/usr/bin/env python3
"""Stand-in for the speech-to-text server that voice/Whisper posts recordings to.

It takes Whisper's multipart/form-data POST (fields language and model_size, file part files)
and answers 200 with the transcription as the plain-text body. The work is handed on to Debian's
packages: ffmpeg turns the upload into 16 kHz mono 16-bit WAV and pocketsphinx_continuous, with
the pocketsphinx-en-us model, transcribes it. An empty upload gets an empty answer; a request
without files, or audio that ffmpeg cannot read, gets 400.

Usage: python3 stubs/speech_server.py PORT   (listens on 127.0.0.1)
"""
import email.parser
import http.server
import os
import subprocess
import sys
import tempfile


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        head = f"Content-Type: {self.headers.get('Content-Type', '')}\r\n\r\n".encode()
        form = email.parser.BytesParser().parsebytes(head + body)
        files = [part for part in (form.get_payload() if form.is_multipart() else [])
                 if part.get_param("name", header="content-disposition") == "files"]
        if not files:
            return self.answer(400, "no files part")
        audio = files[0].get_payload(decode=True)
        if not audio:
            return self.answer(200, "")
        with tempfile.TemporaryDirectory() as folder:
            upload, wav = os.path.join(folder, "upload"), os.path.join(folder, "audio.wav")
            with open(upload, "wb") as out:
                out.write(audio)
            converted = subprocess.run(["ffmpeg", "-v", "error", "-i", upload, "-ar", "16000", "-ac", "1",
                                        "-sample_fmt", "s16", wav])
            if converted.returncode != 0:
                return self.answer(400, "unreadable audio")
            heard = subprocess.run(["pocketsphinx_continuous", "-infile", wav, "-logfn", "/dev/null"],
                                   capture_output=True, text=True).stdout
        self.answer(200, " ".join(heard.split()))

    def answer(self, status, text):
        data = text.encode()
        self.send_response(status)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    http.server.HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
