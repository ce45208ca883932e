/* main.c: the program of a new project, built by the makefile into an S-record file and
 * uploaded to the robot with the terminal's File > Upload file. */

int main(void)
{
  volatile unsigned long loops = 0;

  for (;;)
    loops++;
  return 0;
}
