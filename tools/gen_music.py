"""Writes sd.bin: the packed archive of small MIDI tracks (0 title, 1 level, 2 game over, 3 boss)."""
import struct
import os, sys
# Writes into src/main/resources of this checkout (or the folder given).
OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
def vlq(n):
    b=[n&0x7f]; n>>=7
    while n: b.insert(0,(n&0x7f)|0x80); n>>=7
    return bytes(b)
def midi(tempo_us, program, notes, step=48):
    ev=bytearray()
    ev+=vlq(0)+b'\xff\x51\x03'+struct.pack('>I',tempo_us)[1:]
    ev+=vlq(0)+bytes([0xc0,program])
    for n in notes:
        ev+=vlq(0)+bytes([0x90,n,100])+vlq(step)+bytes([0x80,n,64])
    ev+=vlq(0)+b'\xff\x2f\x00'
    return b'MThd'+struct.pack('>IHHH',6,0,1,96)+b'MTrk'+struct.pack('>I',len(ev))+bytes(ev)
recs=[midi(500000,0,[60,64,67,72,67,64,60]),      # 0 title
      midi(400000,48,[62,65,69,65,62,69,67,65]),  # 1 level
      midi(800000,19,[67,63,60,55]),              # 2 game over
      midi(300000,30,[57,60,57,63,57,60,64,63])]  # 3 boss / second level
table=bytearray(struct.pack('>H',len(recs))); end=0
for r in recs:
    end+=len(r); table+=struct.pack('>ih',end,-1)
open(os.path.join(OUT,'sd.bin'),'wb').write(bytes(table)+b''.join(recs))
