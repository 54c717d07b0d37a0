"""Stand-in for the on-phone build of the game's code library (tools/android/phone_build.py).

It takes BuilderService's arguments, checks its inputs, compiles its units with the compiler it
is given, and writes --dest's libmh4u_code_native.so (an AArch64 ELF64 shared object whose
.dynsym has rc_library_id, the --expect-id text) and libmh4u_code_native.id beside it, each
through a .part file. It speaks BuilderService's protocol on stdout:
    @@pid <pid>, @@stage <name>, @@progress compile <done> <total>, @@error <stage> <text>,
    @@done <library>
A finished build leaves --work empty. A SIGTERM or SIGINT stops it between two units, as a cancel.
"""
import argparse
import os
import shutil
import signal
import struct
import subprocess
import sys

LIBRARY = "libmh4u_code_native.so"
UNITS = 8
stopping = False


def say(line):
    print(line, flush=True)


def stop(signum, frame):
    global stopping
    stopping = True


def fail(stage, text):
    say("@@error %s %s" % (stage, text))
    sys.exit(1)


def is_dump(path):
    """A decrypted dump: an NCSD or NCCH header, or a CIA's header size."""
    try:
        with open(path, "rb") as f:
            head = f.read(0x200)
    except OSError:
        return False
    return len(head) >= 0x104 and (head[0x100:0x104] in (b"NCSD", b"NCCH")
                                   or struct.unpack_from("<I", head, 0)[0] == 0x2020)


def elf(library_id):
    """A small AArch64 ELF64 shared object whose .dynsym names rc_library_id."""
    rodata = library_id.encode("ascii") + b"\0"
    dynstr = b"\0rc_library_id\0"
    shstr = b"\0.rodata\0.dynstr\0.dynsym\0.shstrtab\0"
    rodata_at = 0x100
    dynstr_at = rodata_at + len(rodata)
    dynsym_at = (dynstr_at + len(dynstr) + 7) // 8 * 8
    dynsym = bytes(24) + struct.pack("<IBBHQQ", 1, 0x11, 0, 1, rodata_at, len(rodata))
    shstr_at = dynsym_at + len(dynsym)
    sections_at = (shstr_at + len(shstr) + 7) // 8 * 8
    end = sections_at + 5 * 64

    header = b"\x7fELF" + bytes([2, 1, 1, 0]) + bytes(8)
    header += struct.pack("<HHIQQQIHHHHHH", 3, 183, 1, 0, 64, sections_at, 0, 64, 56, 1, 64, 5, 4)
    load = struct.pack("<IIQQQQQQ", 1, 4, 0, 0, 0, sections_at, sections_at, 0x1000)

    def section(name, kind, flags, at, size, link=0, info=0, align=1, entsize=0):
        return struct.pack("<IIQQQQIIQQ", name, kind, flags, at, at, size, link, info, align, entsize)

    table = bytes(64)
    table += section(1, 1, 2, rodata_at, len(rodata))                      # .rodata
    table += section(9, 3, 2, dynstr_at, len(dynstr))                      # .dynstr
    table += section(17, 11, 2, dynsym_at, len(dynsym), 2, 1, 8, 24)       # .dynsym
    table += section(25, 3, 0, shstr_at, len(shstr))                       # .shstrtab
    out = bytearray(end)
    out[0:64] = header
    out[64:64 + 56] = load
    out[rodata_at:rodata_at + len(rodata)] = rodata
    out[dynstr_at:dynstr_at + len(dynstr)] = dynstr
    out[dynsym_at:dynsym_at + len(dynsym)] = dynsym
    out[shstr_at:shstr_at + len(shstr)] = shstr
    out[sections_at:end] = table
    return bytes(out)


def put(path, data):
    part = path + ".part"
    with open(part, "wb") as f:
        f.write(data)
        f.flush()
        os.fsync(f.fileno())
    os.replace(part, path)


def main():
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    args = argparse.ArgumentParser()
    args.add_argument("--update", required=True)
    args.add_argument("--game")
    args.add_argument("--mod")
    args.add_argument("--work", required=True)
    args.add_argument("--dest", required=True)
    args.add_argument("--cc", required=True)
    args.add_argument("--jobs", type=int, default=1)
    args.add_argument("--clean", action="store_true")
    args.add_argument("--expect-id", default="")
    a = args.parse_args()
    say("@@pid %d" % os.getpid())

    say("@@stage version")
    say("python %s, compiler %s" % (sys.version.split()[0], a.cc))
    say("@@stage extract")
    for name, path in (("update", a.update), ("game", a.game)):
        if path is not None and not is_dump(path):
            fail("extract", "the %s can't be read as a decrypted dump: %s" % (name, path))
    if a.clean:
        shutil.rmtree(a.work, ignore_errors=True)
    os.makedirs(a.work, exist_ok=True)
    say("@@stage mods")
    if a.mod is not None and not os.path.isdir(a.mod):
        fail("mods", "no mod folder at %s" % a.mod)

    say("@@stage compile")
    for unit in range(UNITS):
        if stopping:
            say("stopped")
            sys.exit(130)
        source = os.path.join(a.work, "unit%d.c" % unit)
        with open(source, "w") as f:
            f.write("int heavenfall_unit%d(int x) { return x * %d + 1; }\n" % (unit, unit + 2))
        done = subprocess.run([a.cc, "-c", "-O1", "-o", source[:-2] + ".o", source],
                              stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
        if done.returncode != 0:
            say(done.stdout.strip())
            fail("compile", "unit %d did not compile" % unit)
        say("@@progress compile %d %d" % (unit + 1, UNITS))

    say("@@stage link")
    library_id = a.expect_id or "unknown"
    library = elf(library_id)
    say("@@stage install")
    os.makedirs(a.dest, exist_ok=True)
    target = os.path.join(a.dest, LIBRARY)
    put(target, library)
    put(os.path.join(a.dest, LIBRARY[:-3] + ".id"), library_id.encode("ascii"))
    # A finished build leaves its work folder empty: what is left there is a build cut short.
    for entry in os.listdir(a.work):
        path = os.path.join(a.work, entry)
        shutil.rmtree(path) if os.path.isdir(path) else os.remove(path)
    say("@@done %s" % target)


if __name__ == "__main__":
    main()
