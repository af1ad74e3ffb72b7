[playlist]
File1=http://localhost:8045/audio/episode1.wav
Title1=Sample Radio One
File2=http://localhost:8045/audio/episode2.wav
Title2=Sample Radio Two
NumberOfEntries=2
Version=2
