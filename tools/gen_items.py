#!/usr/bin/env python3
"""Writes Property.bin, magic.bin and Mixture.bin (formats: readers GameCanvas.loadProperties,
loadMagic, loadMixtures; big-endian, Java modified UTF-8 = plain UTF-8 for these BMP strings).
Usage: python3 tools/gen_items.py [resource dir]"""
import struct, sys, os

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def header(n):
    return struct.pack('>BH', 0, n)  # u8 skip count 0, u16 record count


# ---- Property.bin: one record per itemTypes index -------------------------------------------
# record: name, desc, s8 type, s8 subtype(frame), s16 value(hpBonus), s8 rank(level),
#   s16 attack(powerBonus), s16 defense(defenseBonus), s16 speed(agility), s16 magic(energyGain),
#   s16 range, s16 power, s16 weight, s16 price, s8 tier, s8 slot,
#   s16 bonus1(hpGain), s16 bonus2(levelBoost), s16 bonus3..5
def item(name, desc, type_, frame, price, level=1, hp=0, atk=0, dfn=0, agi=0, mp=0,
         hpgain=0, lvboost=0):
    return (utf(name) + utf(desc)
            + struct.pack('>bbhbhhhhhhhhbbhhhhh', type_, frame, hp, level, atk, dfn, agi, mp,
                          0, 0, 0, price, 0, 0, hpgain, lvboost, 0, 0, 0))


CHARM = 146
items = {
    # type 0: weapons (slot row 0, sheet 14)
    0: item('木剑', '普通的木制长剑', 0, 0, 100, atk=5),
    1: item('铁剑', '精铁打造的长剑', 0, 1, 400, level=3, atk=12),
    2: item('青锋剑', '锋利无比的名剑', 0, 2, 900, level=6, atk=25),
    # type 1: armour (slot row 1, sheet 38)
    3: item('布衣', '粗布缝制的衣服', 1, 0, 80, hp=10, dfn=4),
    4: item('皮甲', '兽皮制成的护甲', 1, 1, 350, level=3, hp=20, dfn=10),
    5: item('锁子甲', '铁环相扣的重甲', 1, 2, 1000, level=6, hp=40, dfn=20),
    # type 2: charms worn in slot row 2 (sheet 20)
    6: item('护身符', '保佑平安的符咒', 2, 0, 150, hp=15, dfn=2),
    7: item('玉佩', '温润的古玉', 2, 1, 600, level=4, hp=30, atk=3, dfn=3),
    8: item('粗纸符', '粗纸画成的符', 2, 2, 30, hp=5, dfn=1),
    9: item('粗纸符_良', '精心绘制的纸符', 2, 3, 50, level=2, hp=12, atk=1, dfn=3),
    # type 3: materials, cannot be used (sheet 45)
    10: item('方解石', '常见的矿石,可用于合成', 3, 0, 20),
    11: item('铁矿石', '打造兵器的矿石', 3, 1, 40),
    12: item('兽皮', '结实的兽皮', 3, 2, 30),
    13: item('灵玉', '蕴含灵气的玉石', 3, 3, 100),
    # type 4: consumables (sheet 22)
    17: item('金创药', '恢复100点血', 4, 0, 30, hpgain=100),
    20: item('回气丹', '恢复50点气', 4, 1, 40, mp=50),
    21: item('大力丸', '力量提升5点', 4, 2, 200, atk=5),
    22: item('神行散', '身法提升5点', 4, 3, 200, agi=5),
    23: item('升仙丹', '等级提升1级,并恢复血和气', 4, 4, 1000, hpgain=50, mp=50, lvboost=1),
    CHARM: item('混天符', '合成时使用,必定成功', 3, 4, 200),
}
N_ITEMS = 147
prop = header(N_ITEMS)
for i in range(N_ITEMS):
    prop += items.get(i) or item('杂物', '', 3, 0, 1)

# ---- magic.bin: one record per magicList index -----------------------------------------------
# record: name, desc, s8 kind(effectCount), s16 cost(energyCost), s8 rank(requiredLevel),
#   s8 element, s16 hitRate, s16 range(effectParam), s16 damage(damageRate), s16 cooldown,
#   s8 targets, s8 duration, s8 status,
#   s16 stat1(price), stat2(value), stat3(bonus), stat4(effectType), stat5..stat9
def skill(name, desc, level, cost, price, effect, hits=1, heal=0):
    return (utf(name) + utf(desc)
            + struct.pack('>bhbbhhhhbbb', hits, cost, level, 0, 0, 0, heal, 0, 0, 0, 0)
            + struct.pack('>9h', price, cost, 0, effect, 0, 0, 0, 0, 0))


skills = [
    skill('剑气', '以剑气伤敌', 1, 10, 200, 40),
    skill('火符', '召唤火焰', 2, 15, 400, 43),
    skill('雷击', '引雷击敌', 4, 25, 800, 46),
    skill('连环剑', '连续两道剑气', 5, 30, 1200, 40, hits=2),
    skill('冰封', '两道寒冰', 7, 35, 1600, 43, hits=2),
    skill('天雷破', '三道天雷', 10, 50, 3000, 46, hits=3),
    skill('回春术', '恢复攻击力一半的血', 3, 20, 600, 40, heal=50),  # id 6: no effect spawned
]
magic = header(len(skills)) + b''.join(skills)

# ---- Mixture.bin: one record per compose product ---------------------------------------------
# record: product name, s16 chance, s16 ing1, cnt1, ing2, cnt2, ing3 (-1 none, 146 charm), cnt3
def recipe(name, chance, i1, c1, i2, c2, i3=-1, c3=0):
    return utf(name) + struct.pack('>7h', chance, i1, c1, i2, c2, i3, c3)


recipes = [
    recipe('粗纸符_良', 100, 8, 1, 10, 1),
    recipe('铁剑', 80, 0, 1, 11, 2),
    recipe('皮甲', 90, 3, 1, 12, 2),
    recipe('玉佩', 70, 6, 1, 13, 1, 10, 2),
    recipe('青锋剑', 50, 1, 1, 11, 3, CHARM, 1),
]
mix = header(len(recipes)) + b''.join(recipes)

os.makedirs(OUT, exist_ok=True)
for fn, data in (('Property.bin', prop), ('magic.bin', magic), ('Mixture.bin', mix)):
    with open(os.path.join(OUT, fn), 'wb') as f:
        f.write(data)
    print(fn, len(data))
