#!/usr/bin/env python3
"""Docker daemon stand-in for welvenex's tests.

A plain stand-in for the Docker Engine API, not a Docker: no isolation, no registry. It serves, on
127.0.0.1 only, the calls that welvenex's DockerFacade makes through docker-java 3.0.14. Each
container's command runs as a host process in a folder of the container's own (its working
directory; copied files land there), so logs, environment, files and listening ports are real.
Images are only recorded by name, or built from a context's Dockerfile. A published port whose
host port differs from the container port is forwarded to the container port on 127.0.0.1, and
accepts connections once the process listens there. A binding that names no HostIp is listed twice
in an inspect, 0.0.0.0 first and :: second with the same host port, as Docker 20.10 and later do.

Usage: python3 stubs/dockerd.py [PORT]  (2375 by default, 0 for a free one); the first line printed
is the port bound. By hand: DOCKER_HOST=tcp://127.0.0.1:2375.
"""
import datetime
import hashlib
import io
import json
import os
import platform
import re
import secrets
import shutil
import signal
import socket
import struct
import subprocess
import sys
import tarfile
import tempfile
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from types import SimpleNamespace
from urllib.parse import parse_qs, unquote, urlsplit

VERSION = "0.1-stand-in"
WORK = tempfile.mkdtemp(prefix="dockerd-stand-in-")
LOCK = threading.RLock()
containers, images, networks = {}, {}, {}


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def now():
    return datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%fZ")


def arg(query, name, default=None):
    return query.get(name, [default])[-1]


def flag(query, name):
    return arg(query, name, "") in ("1", "true", "True")


def tag(name):
    return name if ":" in name.rsplit("/", 1)[-1] else name + ":latest"


def find(table, key, what, norm=lambda key: key.lstrip("/")):
    """Docker's lookup: full id, then name, then a unique id prefix."""
    bare = key.replace("sha256:", "", 1)
    with LOCK:
        for obj in table.values():
            if obj.id == bare or norm(key) in obj.names:
                return obj
        hits = [obj for obj in table.values() if obj.id.startswith(bare)]
    if bare and len(hits) == 1:
        return hits[0]
    raise ApiError(404, "No such %s: %s" % (what, key))


def find_image(key):
    return find(images, key, "image", tag)


def human(size):
    units = ["B", "kB", "MB", "GB", "TB", "PB"]
    unit = 0
    while size >= 1000 and unit < len(units) - 1:
        size, unit = size / 1000, unit + 1
    return "%.4g %s" % (size, units[unit])


# --- system -------------------------------------------------------------------------------------

def ping(query, body):
    return 200, "OK"


def info(query, body):
    disk = shutil.disk_usage(WORK)
    with LOCK:
        running = sum(1 for c in containers.values() if c.running())
        return 200, {
            "ID": HOST_ID, "Name": socket.gethostname(), "ServerVersion": VERSION,
            "Containers": len(containers), "ContainersRunning": running,
            "ContainersPaused": 0, "ContainersStopped": len(containers) - running,
            "Images": len(images), "Driver": "stand-in", "DockerRootDir": WORK,
            "DriverStatus": [["Data Space Used", human(disk.used)],
                             ["Data Space Total", human(disk.total)],
                             ["Data Space Available", human(disk.free)]],
            "OperatingSystem": platform.platform(), "OSType": platform.system().lower(),
            "Architecture": platform.machine(), "NCPU": os.cpu_count(), "KernelVersion": platform.release()}


def version(query, body):
    return 200, {"Version": VERSION, "ApiVersion": "1.24", "MinAPIVersion": "1.12",
                 "Os": platform.system().lower(), "Arch": platform.machine(),
                 "KernelVersion": platform.release(), "GoVersion": "", "GitCommit": ""}


# --- images -------------------------------------------------------------------------------------

def add_image(image_id, names, cmd):
    with LOCK:
        for other in images.values():
            other.names = [name for name in other.names if name not in names]
        image = images.setdefault(image_id, SimpleNamespace(id=image_id, names=[], cmd=cmd))
        image.names += [name for name in names if name not in image.names]
        return image


def pull(query, body):
    name = tag(arg(query, "fromImage", "") + (":" + arg(query, "tag") if arg(query, "tag") else ""))
    known = any(name in image.names for image in images.values())
    image_id = hashlib.sha256(name.encode()).hexdigest()
    add_image(image_id, [name], None)
    status = "Image is up to date for " if known else "Downloaded newer image for "
    return 200, stream({"status": "Pulling from " + name.rsplit(":", 1)[0]},
                       {"status": "Digest: sha256:" + image_id}, {"status": "Status: " + status + name})


def build(query, body):
    dockerfile = arg(query, "dockerfile", "Dockerfile")
    with tarfile.open(fileobj=io.BytesIO(body), mode="r:*") as context:
        try:
            text = context.extractfile(context.getmember(dockerfile)).read().decode()
        except KeyError:
            raise ApiError(500, "Cannot locate specified Dockerfile: " + dockerfile)
    cmd = None
    for line in text.splitlines():
        words = line.strip().split(None, 1)
        if len(words) == 2 and words[0].upper() == "CMD" and words[1].startswith("["):
            cmd = json.loads(words[1])
    image_id = hashlib.sha256(body + json.dumps(query.get("t", [])).encode()).hexdigest()
    add_image(image_id, [tag(name) for name in query.get("t", [])], cmd)
    items = [{"stream": "Successfully built %s\n" % image_id[:12]}]
    items += [{"stream": "Successfully tagged %s\n" % name} for name in query.get("t", [])]
    return 200, stream(*items)


def remove_image(query, body, key):
    image = find_image(key)
    with LOCK:
        users = [c.id[:12] for c in containers.values() if c.image is image]
        if users and not flag(query, "force"):
            raise ApiError(409, "conflict: unable to delete %s - image is being used by container %s"
                           % (image.id[:12], users[0]))
        del images[image.id]
    return 200, [{"Untagged": name} for name in image.names] + [{"Deleted": "sha256:" + image.id}]


def stream(*items):
    return b"".join(json.dumps(item).encode() + b"\r\n" for item in items)


# --- containers ---------------------------------------------------------------------------------

class Forwarder:
    """Publishes a container port on another host port; listens once the process does."""

    def __init__(self, host_port, target):
        self.sock = socket.socket()
        self.sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        self.sock.bind(("127.0.0.1", host_port))
        self.sock.settimeout(0.1)
        self.port, self.target, self.closed = self.sock.getsockname()[1], target, False
        threading.Thread(target=self.run, daemon=True).start()

    def run(self):
        while not self.closed:
            try:
                socket.create_connection(("127.0.0.1", self.target), 0.5).close()
                break
            except OSError:
                time.sleep(0.05)
        try:
            self.sock.listen(16)
            while not self.closed:
                try:
                    conn = self.sock.accept()[0]
                except socket.timeout:
                    continue
                threading.Thread(target=self.serve, args=(conn,), daemon=True).start()
        except OSError:
            pass

    def serve(self, conn):
        try:
            back = socket.create_connection(("127.0.0.1", self.target))
        except OSError:
            conn.close()
            return
        other = threading.Thread(target=pipe, args=(back, conn), daemon=True)
        other.start()
        pipe(conn, back)
        other.join()
        conn.close()
        back.close()

    def close(self):
        self.closed = True
        self.sock.close()


def pipe(source, target):
    try:
        while True:
            data = source.recv(65536)
            if not data:
                break
            target.sendall(data)
    except OSError:
        pass
    try:
        target.shutdown(socket.SHUT_WR)
    except OSError:
        pass


class Container:
    def __init__(self, name, spec, image, network):
        self.id = secrets.token_hex(32)
        self.names = [name or self.id[:12]]
        self.spec, self.image, self.created = spec, image, now()
        self.host_config = spec.get("HostConfig") or {}
        self.root = os.path.join(WORK, self.id)
        os.makedirs(self.root)
        self.proc, self.readers, self.logs, self.ports, self.forwarders = None, [], [], {}, []
        self.state = {"Status": "created", "Running": False, "Paused": False, "Restarting": False,
                      "OOMKilled": False, "Dead": False, "Pid": 0, "ExitCode": 0, "Error": "",
                      "StartedAt": "0001-01-01T00:00:00Z", "FinishedAt": "0001-01-01T00:00:00Z"}
        if network:
            network.containers.add(self.id)

    def running(self):
        return self.state["Running"]

    def publish(self):
        for port, bindings in (self.host_config.get("PortBindings") or {}).items():
            target = int(port.split("/")[0])
            published = []
            for binding in bindings or [{}]:
                host_port = int((binding or {}).get("HostPort") or 0)
                if host_port != target:
                    forwarder = Forwarder(host_port, target)
                    self.forwarders.append(forwarder)
                    host_port = forwarder.port
                host_ip = (binding or {}).get("HostIp")
                published += [{"HostIp": ip, "HostPort": str(host_port)}
                              for ip in ([host_ip] if host_ip else ["0.0.0.0", "::"])]
            self.ports[port] = published

    def start(self):
        if self.running():
            raise ApiError(304, "Container already started")
        cmd = self.spec.get("Cmd") or self.image.cmd
        env = dict(os.environ)
        env.update(item.split("=", 1) for item in self.spec.get("Env") or [] if "=" in item)
        self.state.update(StartedAt=now(), Status="exited", ExitCode=0, Error="")
        if not cmd:
            self.state["FinishedAt"] = now()
            return
        self.publish()
        try:
            self.proc = subprocess.Popen(cmd, cwd=self.root, env=env, stdin=subprocess.DEVNULL,
                                         stdout=subprocess.PIPE, stderr=subprocess.PIPE,
                                         start_new_session=True)
        except OSError as error:
            self.state.update(ExitCode=127, Error=str(error), FinishedAt=now())
            raise ApiError(500, "Cannot start container %s: %s" % (self.id[:12], error))
        self.state.update(Status="running", Running=True, Pid=self.proc.pid)
        self.readers = [threading.Thread(target=self.read, args=(out, kind), daemon=True)
                        for out, kind in ((self.proc.stdout, 1), (self.proc.stderr, 2))]
        for reader in self.readers:
            reader.start()
        self.reaper = threading.Thread(target=self.reap, daemon=True)
        self.reaper.start()

    def read(self, out, kind):
        for line in iter(out.readline, b""):
            with LOCK:
                self.logs.append((kind, now(), line))

    def reap(self):
        code = self.proc.wait()
        for reader in self.readers:
            reader.join()
        self.state.update(Status="exited", Running=False, Pid=0, ExitCode=code, FinishedAt=now())
        for forwarder in self.forwarders:
            forwarder.close()

    def stop(self, wait):
        if not self.running():
            raise ApiError(304, "Container already stopped")
        self.kill(signal.SIGTERM)
        try:
            self.proc.wait(wait)
        except subprocess.TimeoutExpired:
            self.kill(signal.SIGKILL)
        self.reaper.join()

    def kill(self, sig):
        try:
            os.killpg(self.proc.pid, sig)
        except OSError:
            pass

    def inspect(self):
        nets = {net.names[0]: {"NetworkID": net.id, "EndpointID": net.id[:12] + self.id[:12],
                               "IPAddress": "127.0.0.1", "Gateway": "127.0.0.1"}
                for net in networks.values() if self.id in net.containers}
        cmd = self.spec.get("Cmd") or self.image.cmd or [""]
        return {"Id": self.id, "Name": "/" + self.names[0], "Created": self.created,
                "Path": cmd[0], "Args": cmd[1:],
                "Image": "sha256:" + self.image.id, "State": self.state,
                "Config": {key: self.spec.get(key) for key in ("Image", "Cmd", "Env", "ExposedPorts")},
                "HostConfig": self.host_config,
                "NetworkSettings": {"Ports": self.ports, "Networks": nets}}


def create(query, body):
    spec = json.loads(body or b"{}")
    name = arg(query, "name")
    with LOCK:
        if name and any(name in c.names for c in containers.values()):
            raise ApiError(409, 'Conflict. The container name "/%s" is already in use' % name)
        image = find_image(spec.get("Image") or "")
        mode = (spec.get("HostConfig") or {}).get("NetworkMode")
        network = None
        if mode not in (None, "", "default", "bridge", "host", "none"):
            network = find(networks, mode, "network")
        container = Container(name, spec, image, network)
        containers[container.id] = container
    return 201, {"Id": container.id, "Warnings": []}


def start(query, body, key):
    find(containers, key, "container").start()
    return 204, None


def stop(query, body, key):
    find(containers, key, "container").stop(int(arg(query, "t", "10")))
    return 204, None


def inspect(query, body, key):
    return 200, find(containers, key, "container").inspect()


def logs(query, body, key):
    container = find(containers, key, "container")
    kinds = {kind for kind, name in ((1, "stdout"), (2, "stderr")) if flag(query, name)}
    with LOCK:
        entries = [entry for entry in container.logs if entry[0] in kinds]
    tail = arg(query, "tail", "all")
    tail = -1 if tail == "all" else int(tail)
    if tail >= 0:
        entries = entries[len(entries) - min(tail, len(entries)):]
    frames = []
    for kind, stamp, line in entries:
        payload = (stamp.encode() + b" " if flag(query, "timestamps") else b"") + line
        frames.append(struct.pack(">BxxxL", kind, len(payload)) + payload)
    return 200, b"".join(frames)


def archive(query, body, key):
    container = find(containers, key, "container")
    target = os.path.join(container.root, arg(query, "path", "/").lstrip("/"))
    os.makedirs(target, exist_ok=True)
    with tarfile.open(fileobj=io.BytesIO(body), mode="r:*") as tar:
        tar.extractall(target, filter="data")
    return 200, None


# --- networks -----------------------------------------------------------------------------------

def create_network(query, body):
    spec = json.loads(body or b"{}")
    network = SimpleNamespace(id=secrets.token_hex(32), names=[spec.get("Name")], containers=set())
    with LOCK:
        networks[network.id] = network
    return 201, {"Id": network.id, "Warning": ""}


def connect(query, body, key):
    network = find(networks, key, "network")
    network.containers.add(find(containers, json.loads(body)["Container"], "container").id)
    return 200, None


def disconnect(query, body, key):
    network = find(networks, key, "network")
    network.containers.discard(find(containers, json.loads(body)["Container"], "container").id)
    return 200, None


def remove_network(query, body, key):
    network = find(networks, key, "network")
    with LOCK:
        if network.containers:
            raise ApiError(403, "error while removing network: network %s id %s has active endpoints"
                           % (network.names[0], network.id))
        del networks[network.id]
    return 204, None


# --- HTTP ---------------------------------------------------------------------------------------

ROUTES = [
    ("GET", "/_ping", ping), ("GET", "/info", info), ("GET", "/version", version),
    ("POST", "/images/create", pull), ("POST", "/build", build), ("DELETE", "/images/(.+)", remove_image),
    ("POST", "/containers/create", create), ("POST", "/containers/([^/]+)/start", start),
    ("POST", "/containers/([^/]+)/stop", stop), ("GET", "/containers/([^/]+)/json", inspect),
    ("GET", "/containers/([^/]+)/logs", logs), ("PUT", "/containers/([^/]+)/archive", archive),
    ("POST", "/networks/create", create_network), ("POST", "/networks/([^/]+)/connect", connect),
    ("POST", "/networks/([^/]+)/disconnect", disconnect), ("DELETE", "/networks/([^/]+)", remove_network),
]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        body = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0], 16)
            if size == 0:
                while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                    pass
                return body
            body += self.rfile.read(size)
            self.rfile.readline()

    def handle_request(self):
        url = urlsplit(self.path)
        path = re.sub(r"^/v[0-9.]+(?=/)", "", url.path)
        query = parse_qs(url.query, keep_blank_values=True)
        body = self.read_body()
        try:
            for method, pattern, handler in ROUTES:
                match = re.fullmatch(pattern, path)
                if match and method == self.command:
                    status, payload = handler(query, body, *map(unquote, match.groups()))
                    break
            else:
                raise ApiError(404, "page not found")
        except ApiError as error:
            status, payload = error.status, {"message": error.message}
        except Exception as error:  # any other fault answers as Docker does, with a message
            status, payload = 500, {"message": "%s: %s" % (type(error).__name__, error)}
        content_type = "application/json"
        if isinstance(payload, str):
            payload, content_type = payload.encode(), "text/plain; charset=utf-8"
        elif isinstance(payload, bytes) and self.command == "GET":
            content_type = "application/vnd.docker.raw-stream"
        elif payload is not None and not isinstance(payload, bytes):
            payload = json.dumps(payload).encode()
        payload = b"" if payload is None or status in (204, 304) else payload
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        self.send_header("Api-Version", "1.24")
        self.end_headers()
        self.wfile.write(payload)

    do_GET = do_POST = do_PUT = do_DELETE = handle_request


def shutdown(*args):
    for container in list(containers.values()):
        if container.running():
            container.kill(signal.SIGKILL)
    shutil.rmtree(WORK, ignore_errors=True)
    os._exit(0)


HOST_ID = secrets.token_hex(16)

if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 2375), Handler)
    server.daemon_threads = True
    server.handle_error = lambda request, address: None  # clients reset kept-alive connections
    signal.signal(signal.SIGTERM, shutdown)
    signal.signal(signal.SIGINT, shutdown)
    print(server.server_address[1], flush=True)
    server.serve_forever()
