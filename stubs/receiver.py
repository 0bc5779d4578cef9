"""Stand-in for the paired Python receiver, a separate program not in this repository: HTTPS on
127.0.0.1 with a self-signed certificate. Prints its URL, one-time pairing code and fingerprint."""
import hashlib, json, re, secrets, ssl, subprocess, sys, tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

code, tokens, kept = secrets.token_hex(4), set(), {"protocol": "ucp-repeat/1", "definitions": []}


def canonical(value):
    # The app's canonical text: sorted keys, no spaces, "/" escaped as org.json does.
    return json.dumps(value, sort_keys=True, separators=(",", ":"), ensure_ascii=False).replace("/", "\\/")


def execute(request):
    packet = request["packet"]
    d = packet.get("definition") or next((d for d in kept["definitions"] if d["id"] == packet["id"] and hashlib.sha256(canonical(d).encode()).hexdigest() == packet["digest"]), None)
    if d is None:
        raise ValueError("Send the matching dictionary first")
    params = packet["params"]
    if d["action"] == "echo":
        output = params.get("text", "")
    elif d["action"] in ("template", "ai_prompt"):
        output = re.sub(r"\{(\w+)\}", lambda m: str(params[m.group(1)]), d["template"])
    else:
        raise ValueError("Action not supported by this receiver")
    return {"status": "ai_handoff" if d["action"] == "ai_prompt" else "ok", "output": output, "saved_result": False, "cache_key": None, "label": "Executed on receiver.", "request_id": request["request_id"]}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_call(self, body):
        global code
        if self.path == "/pair":
            if body is None or not code or not secrets.compare_digest(str(body.get("code", "")), code):
                return self.answer(403, {"error": "Invalid pairing code"})
            code, token = "", secrets.token_urlsafe(32)
            tokens.add(token)
            return self.answer(200, {"token": token})
        token = self.headers.get("Authorization", "").removeprefix("Bearer ")
        if token not in tokens:
            return self.answer(401, {"error": "Not paired"})
        try:
            if self.path == "/dictionary" and body is None:
                return self.answer(200, kept)
            if self.path == "/dictionary":
                kept.clear(); kept.update(body)
                return self.answer(200, {"status": "ok"})
            if self.path == "/revoke":
                tokens.discard(token)
                return self.answer(200, {"status": "revoked"})
            if self.path == "/execute":
                return self.answer(200, execute(body))
            self.answer(404, {"error": "Unknown path"})
        except (ValueError, KeyError, TypeError) as e:
            self.answer(400, {"error": str(e)})

    def do_GET(self):
        self.handle_call(None)

    def do_POST(self):
        self.handle_call(json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0)))))


if __name__ == "__main__":
    folder = tempfile.mkdtemp()
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1",
                    "-keyout", folder + "/key.pem", "-out", folder + "/cert.pem"], check=True, capture_output=True)
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(folder + "/cert.pem", folder + "/key.pem")
    server.socket = context.wrap_socket(server.socket, server_side=True)
    fingerprint = hashlib.sha256(ssl.PEM_cert_to_DER_cert(open(folder + "/cert.pem").read())).hexdigest()
    print(f"url https://127.0.0.1:{server.server_address[1]}\ncode {code}\nfingerprint {fingerprint}", flush=True)
    server.serve_forever()
