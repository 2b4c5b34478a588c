#!/usr/bin/env python3
"""Stand-in for TiaCapture's web service, to run the app against on this machine.

Serves login.php, get_doctor.php, logout.php and fileupload.php on loopback. Every request must
carry the HTTP Basic user:password and the AUTH signature: HMAC-SHA1, Base64, of method, DATED and
DEVICEID, each followed by "\\n", with the signing key. Users and doctors come from data.json;
uploaded files are stored with their fields in uploads/. The defaults equal pom.xml's settings.
"""
import argparse, base64, email.parser, email.policy, hashlib, hmac, json, os, secrets, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
sessions = set()  # live session ids


class Handler(BaseHTTPRequestHandler):

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        api = urlparse(self.path).path.rsplit("/", 1)[-1]
        if not self.signed():
            return self.answer("401", "Request not authorised.")
        if api not in ("login.php", "get_doctor.php", "logout.php", "fileupload.php"):
            return self.answer("404", "Unknown API.")
        fields, files = self.form(body)
        if api == "login.php":
            user = next((u for u in data["users"] if u["user_name"] == fields.get("login_username")), None)
            if user is None or user["password"] != fields.get("login_password"):
                return self.answer("101", "Invalid user name or password.")
            session_id = secrets.token_hex(16)
            sessions.add(session_id)
            return self.answer("100", "Signed in.", session_id=session_id, user_id=user["id"])
        session_id = fields.get("session_id", fields.get("sessionId"))
        if session_id not in sessions:
            return self.answer("102", "Session expired. Please sign in again.")
        if api == "get_doctor.php":
            return self.answer("100", "Doctors found.", doctorList=data["doctors"])
        if api == "logout.php":
            sessions.remove(session_id)
            return self.answer("100", "Signed out.")
        if "myimage" not in files:
            return self.answer("103", "No file received.")
        filename, content = files["myimage"]
        stored = os.path.join(args.uploads, "%d-%s" % (time.time() * 1000, os.path.basename(filename)))
        os.makedirs(args.uploads, exist_ok=True)
        with open(stored, "wb") as f:
            f.write(content)
        info = {k: fields.get(k) for k in ("userId", "doctorId", "file_type", "isEncrypted")}
        with open(stored + ".json", "w") as f:
            json.dump(info, f)
        print("stored %s (%d bytes) with %s" % (stored, len(content), info), flush=True)
        return self.answer("100", "File uploaded.")

    def signed(self):
        h = self.headers
        text = "POST\n%s\n%s\n" % (h.get("DATED", ""), h.get("DEVICEID", ""))
        mac = base64.b64encode(hmac.new(args.key.encode(), text.encode(), hashlib.sha1).digest()).decode()
        basic = "Basic " + base64.b64encode(args.auth.encode()).decode()
        return (hmac.compare_digest(h.get("AUTH", ""), "PROCESSPROXY:" + mac)
                and hmac.compare_digest(h.get("Authorization", ""), basic))

    def form(self, body):
        """The fields, and the files as name -> (filename, bytes), of a form or multipart body."""
        content_type = self.headers.get("Content-Type", "")
        if not content_type.startswith("multipart/form-data"):
            return {k: v[0] for k, v in parse_qs(body.decode()).items()}, {}
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
        fields, files = {}, {}
        for part in message.iter_parts():
            name = part.get_param("name", header="content-disposition")
            if part.get_filename() is None:
                fields[name] = part.get_content()
            else:
                files[name] = (part.get_filename(), part.get_payload(decode=True))
        return fields, files

    def answer(self, code, status, **extra):
        data_out = json.dumps(dict(code=code, status=status, **extra)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data_out)))
        self.end_headers()
        self.wfile.write(data_out)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--url", default="http://127.0.0.1:8765/", help="tia.server.url of the build")
    parser.add_argument("--auth", default="tiacapture:local-secret", help="tia.server.auth of the build")
    parser.add_argument("--key", default="local-signing-key", help="tia.signature.key of the build")
    parser.add_argument("--data", default=os.path.join(HERE, "data.json"))
    parser.add_argument("--uploads", default=os.path.join(HERE, "uploads"))
    args = parser.parse_args()
    with open(args.data) as f:
        data = json.load(f)
    url = urlparse(args.url)
    print("TiaCapture stand-in web service on", args.url, flush=True)
    ThreadingHTTPServer((url.hostname, url.port), Handler).serve_forever()
