"""Writes the placeholder images i0.png .. i52.png: one flat colour each, at the sizes the code assumes
(run gen_world.py after it: it draws i48.png, the mini-map tiles)."""
import zlib, struct, colorsys
import os, sys
# Writes into src/main/resources of this checkout (or the folder given).
OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
def png(path, w, h, rgb, outline=0):
    r,g,b = rgb
    rows=[]
    for y in range(h):
        row=bytearray([0])
        for x in range(w):
            inside = outline and outline <= x < w-outline and outline <= y < h-outline
            row += bytes([r,g,b,0 if inside else 255])
        rows.append(bytes(row))
    raw=b''.join(rows)
    def chunk(t,d): return struct.pack('>I',len(d))+t+d+struct.pack('>I',zlib.crc32(t+d)&0xffffffff)
    data=b'\x89PNG\r\n\x1a\n'+chunk(b'IHDR',struct.pack('>IIBBBBB',w,h,8,6,0,0,0))+chunk(b'IDAT',zlib.compress(raw,9))+chunk(b'IEND',b'')
    open(path,'wb').write(data)
sizes={0:(100,60),1:(7,4),2:(176,208),3:(83,168),4:(64,64),5:(16,16),8:(71,115),9:(100,30),
 10:(80,24),17:(80,24),19:(80,24),11:(32,32),12:(28,28),13:(130,130),14:(130,130),20:(130,130),
 22:(130,130),38:(130,130),45:(130,130),15:(128,16),16:(176,16),21:(17,17),23:(22,12),24:(24,9),
 25:(37,76),28:(80,69),29:(100,24),30:(100,24),32:(176,27),33:(26,234),35:(176,40),36:(30,30),
 37:(30,30),39:(23,69),40:(10,17),44:(77,7),47:(120,20),48:(128,16),51:(17,152),52:(187,11)}
for i in range(53):
    w,h=sizes.get(i,(8,8))
    hue=(i*0.618034)%1.0
    r,g,b=colorsys.hsv_to_rgb(hue,0.45,0.45)
    png(os.path.join(OUT,'i%d.png'%i),w,h,(int(r*255),int(g*255),int(b*255)),2 if i in (36,37) else 0)
